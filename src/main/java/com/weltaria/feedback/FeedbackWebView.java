/*
 * A WebView that turns JavaScript on in its own settings as soon as it is constructed.
 */
package com.weltaria.feedback;

import android.content.Context;
import android.webkit.WebView;

/**
 * 反馈页面的 WebView（启用 JavaScript）
 */
public class FeedbackWebView extends WebView {

	public FeedbackWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
