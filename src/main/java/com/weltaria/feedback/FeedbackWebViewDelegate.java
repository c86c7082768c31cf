/*
 * Declares callbacks for WebView page events: URL override decisions, load progress, SSL and load
 * errors, page start and finish, and a pre-draw check. The two boolean methods return a decision
 * to the caller.
 */
package com.weltaria.feedback;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public interface FeedbackWebViewDelegate {
	public boolean shouldOverrideUrlLoading(WebView view, String url);
	public void onProgressChanged(WebView view, int newProgress);
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	public void onPageStarted(WebView view, String url, Bitmap favicon);
	public void onPageFinished(WebView view, String url);
	public boolean onPreDraw();
}
