package com.weltaria.common.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CtUrlParser;

/**
 * 在WebView中显示网页（extra：url，title）
 */
public class ShowWebView extends Activity {
	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String title = getIntent().getStringExtra("title");
		// An empty or missing title leaves the activity's own title in place.
		if (title != null && title.length() > 0) setTitle(title);
		String url = getIntent().getStringExtra("url");
		// Without a url extra the screen stays blank.
		if (url != null && url.length() > 0) webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through page history first and closes the activity only once there is no
		// earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static class ShowWebUrlParser implements CtUrlParser {
		@Override
		public String getParserName() {
			return "ShowWebUrlParser";
		}

		@Override
		public String getDescribe() {
			return "显示网页URL，url为网页地址，可传title";
		}

		@Override
		public String getSampleUrl() {
			return "app://web/?url=[[http://127.0.0.1:18080/help.html]]&title=帮助";
		}

		@Override
		public String getUrlProtocol() {
			return "app://web/";
		}

		@Override
		public boolean isMyUrl(String url) {
			// Leading spaces are ignored, but the prefix comparison is case-sensitive.
			return url.trim().startsWith("app://web/");
		}

		@Override
		public boolean gotoUrl(Context ctx, String url) {
			// Links of other schemes return false so the caller can try another parser.
			if (!isMyUrl(url))
				return false;

			Intent it = new Intent(ctx, ShowWebView.class);
			it.putExtra("url", CtUrlHelper.getUrlParamValue(url, "url"));
			it.putExtra("title", CtUrlHelper.getUrlParamValue(url, "title"));
			if (!(ctx instanceof Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
			return true;
		}
	}
}
