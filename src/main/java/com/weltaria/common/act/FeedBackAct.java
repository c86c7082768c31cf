/*
 * Hosts a feedback web page in a view tree built in code. onCreate reads the url from the
 * launching intent, then adds a white header with a back arrow and a title above a FeedbackWebView
 * that fills the rest of the vertical root. Load and SSL errors hide the web view, set isError and
 * add a tappable error panel. Tapping the panel, or resuming the activity, calls refresh, which
 * sets isRetry and reloads; onPageFinished removes the panel only when a retry ends without a new
 * error. The back key and the back arrow share backCallBack.
 */
package com.weltaria.common.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.feedback.FeedbackWebView;

public class FeedBackAct extends Activity {

	private LinearLayout rootLayout;
	private TextView tv_title;
	private FeedbackWebView webView;
	private RelativeLayout errorLayout;
	/**
	 * Marks the current load as failed. refresh and onResume read it to decide whether to retry,
	 * and onReceivedTitle keeps the default title while it is set.
	 */
	private boolean isError = false;
	/**
	 * Set by refresh and cleared in onPageFinished once the retried page loads without error, so
	 * the error panel is removed only after an explicit retry.
	 */
	private boolean isRetry = false;
	private int screenHeight;
	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootLayout = new LinearLayout(this);
		rootLayout.setBackgroundColor(Color.rgb(243, 243, 243));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(rootLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Intent intent = getIntent();
		boolean initSuccess = intent.getBooleanExtra("initSuccess", false);
		String url = intent.getStringExtra("url");
		initUIView(initSuccess, url);
	}

	private void initUIView(boolean initSuccess, String url) {
		screenWidth = BaseActivityHelper.getScreenWidth(this);
		screenHeight = BaseActivityHelper.getScreenHeight(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout headLayout = new RelativeLayout(this);
		// The padding values are raw pixels, not dp.
		headLayout.setPadding(15, 15, 15, 15);
		headLayout.setBackgroundColor(Color.WHITE);
		rootLayout.addView(headLayout, params);

		RelativeLayout.LayoutParams params_back = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params_back.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		params_back.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		ImageView back = new ImageView(this);
		back.setBackgroundResource(R.drawable.ic_back);
		headLayout.addView(back,params_back);
		back.setOnClickListener(backLintenre);

		// The title is 60% of the screen width, e.g. 432 px on a 720 px screen. Because it is
		// single line with an end ellipsis, longer page titles are cut off with an ellipsis.
		RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams((int) (screenWidth * 0.6),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params_title.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		tv_title = new TextView(this);
		tv_title.setText(getResources().getString(R.string.feedbacktitle));
		tv_title.setSingleLine();
		tv_title.setEllipsize(android.text.TextUtils.TruncateAt.END);
		tv_title.setGravity(Gravity.CENTER);
		tv_title.setTextSize(16);
		tv_title.setTextColor(Color.BLACK);
		tv_title.getPaint().setFakeBoldText(true);
		headLayout.addView(tv_title, params_title);
		showWebView(url);
	}

	/**
	 * Builds a green layer clipped horizontally by level, so it can serve as a progress fill:
	 * level 0 shows nothing and level 10000 shows the whole bar.
	 */
	public static LayerDrawable getProgressBarLayerDrawable() {
		GradientDrawable shapeDrawable = new GradientDrawable();
		shapeDrawable.setCornerRadius(0);
		shapeDrawable.setColor(Color.rgb(83, 189, 76));
		ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, 2, ClipDrawable.HORIZONTAL);
		ClipDrawable[] drawables = new ClipDrawable[1];
		drawables[0] = clipDrawable;
		return new LayerDrawable(drawables);
	}

	View.OnClickListener backLintenre = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			backCallBack();
		}
	};

	View.OnClickListener closeLintenre = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key on key-down so that the back action runs only once, in onKeyUp.
		// Other keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyUp(keyCode, event);
		}
		backCallBack();
		return true;
	}

	/**
	 * While a page is still loading (progress below 100), back only stops the load. Once the page
	 * has loaded, back steps through the web history, and only when no history is left does it
	 * close the activity.
	 */
	private void backCallBack() {
		if (webView != null) {
			if (webView.getProgress() < 100) {
				webView.stopLoading();
			} else if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		} else {
			if (webView != null) {
				webView.clearHistory();
				webView.clearCache(true);
			}
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void showError() {
		// Removes any earlier error panel first, so repeated errors do not stack several panels in
		// the root layout.
		if (errorLayout != null && errorLayout.getParent() != null) {
			((ViewGroup) errorLayout.getParent()).removeView(errorLayout);
		}
		errorLayout = new RelativeLayout(this);
		errorLayout.setBackgroundColor(Color.rgb(243, 243, 243));
		// The panel is appended to the vertical root after the web view. Because the error
		// callbacks set the web view to GONE, the panel takes the space below the header.
		rootLayout.addView(errorLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ImageView imageView = new ImageView(this);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ico_net_error));
		RelativeLayout.LayoutParams params_img = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params_img.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		// The image needs an id so that the text can be placed BELOW it in the RelativeLayout.
		imageView.setId(6);
		errorLayout.addView(imageView, params_img);

		TextView tv_error = new TextView(this);
		tv_error.setText(getResources().getString(R.string.net_error));
		tv_error.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams params_tv = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params_tv.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		params_tv.addRule(RelativeLayout.BELOW,imageView.getId());
		errorLayout.addView(tv_error, params_tv);

		errorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();

			}
		});
	}

	private WebViewClient client = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every link inside this same web view. Returning true tells WebView that the
			// navigation has been handled.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only a retry that ends without a new error removes the panel and shows the page
			// again. After a failed retry, isError stays true and the panel remains.
			if (isRetry && !isError) {
				if(errorLayout!=null&&errorLayout.getParent()!=null){
					((ViewGroup)errorLayout.getParent()).removeView(errorLayout);
				}
				view.setVisibility(View.VISIBLE);
				isRetry = false;
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// SSL errors are handled the same way as load errors: the page is hidden and the error
			// panel is shown.
			isError = true;
			view.setVisibility(View.GONE);
			showError();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			isError = true;
			view.setVisibility(View.GONE);
			showError();
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// JavaScript alerts are shown as toasts. result.cancel() releases the waiting script,
			// and returning true suppresses the default dialog.
			if (message != null) {
				showAlert(message);
			}
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// While isError is set, the header shows the default feedback title instead of the
			// page's title.
			if (!isError) {
				tv_title.setText(title);
			} else {
				tv_title.setText(getResources().getString(R.string.feedbacktitle));
			}
		}
	};

	/**
	 * Resets the title and both flags before reloading, so the next onPageFinished can tell that
	 * this load is a retry.
	 */
	private void refresh() {
		tv_title.setText(getResources().getString(R.string.feedbacktitle));
		isRetry = true;
		isError = false;
		webView.reload();
	}

	@Override
	protected void onResume() {
		// Returning to the activity after a failed load retries automatically.
		if (isError) {
			refresh();
		}
		super.onResume();
	}

	private void showWebView(String url) {
		webView = new FeedbackWebView(getApplicationContext());
		webView.loadUrl(url);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(chromeClient);
		// Added last, below the header, so it fills the remaining height of the vertical root.
		rootLayout.addView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void showAlert(String message) {
		UserApp.showToast(this, message);
	}
}
