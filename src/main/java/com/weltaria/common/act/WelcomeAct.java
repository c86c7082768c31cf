/*
 * Shows a splash screen while startup work runs, then hands off to either a guide screen or the
 * main screen. initControls lays out the background, an optional channel logo and a bottom caption
 * holding registration text and lines read from an asset file. WelcomeActHelper drives a timed
 * animation: on its first tick it calls initAppTask, and after enough ticks it calls initSuccess
 * or initFail based on bIsInitReady. Each of those returns early if the activity is already
 * finishing, and each ends with finishAct. The back key is swallowed so the splash cannot be
 * dismissed by hand.
 */
package com.weltaria.common.act;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.ContantReader;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class WelcomeAct extends BaseAct {
	public SharedPreferences isFirstSettings;// 判断是否第一次登陆
	protected WelcomeActHelper theHelper = new WelcomeActHelper();
	/**
	 * Fraction of screen height given to the splash area; at a height of 1920 px the area is 1557
	 * px tall and the caption's bottom margin is 363 px.
	 */
	protected float splashHeight = 0.8109375f;
	/**
	 * 0 until initAppTask runs; the helper treats exactly 1 as success and any other value as
	 * failure once it decides to finish.
	 */
	public int bIsInitReady = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		UserApp.curApp().clearSaveAppInfo();
		super.onCreate(savedInstanceState);
		UserApp.curApp().onAppStart();
		BaseActivityHelper.hideVirtualNavigation(this);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void initControls() {
		int width = BaseActivityHelper.getScreenWidth(this);
		int height = BaseActivityHelper.getScreenHeight(this);
		
		setContentView(R.layout.act_welcome);
		
		// 设置helper
		theHelper.init(this);
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.welcome);
		/** 用于加载渠道相关内容。 **/
		String channel = UserApp.curApp().getAppChannel();
		// The drawable name comes from the lowercased channel, so channel "ABC" looks up "cl_abc";
		// a non-positive id is treated as no logo and hides the image.
		int res_img_channel = CtUrlHelper.getAndroidResourceIdOfURL("res://drawable/cl_" + channel.toLowerCase());
		ImageView imgChannel = (ImageView)findViewById(R.id.img_channel);
		if(res_img_channel > 0) {
			imgChannel.setImageResource(res_img_channel);
			imgChannel.setVisibility(View.VISIBLE);
		}else {
			imgChannel.setVisibility(View.GONE);
		}
		// 加入备案等信息
		TextView tx_beian = (TextView) findViewById(R.id.tx_beian);
		tx_beian.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams beianLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		beianLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		beianLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);

		RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.alimama_layout_iv);
		if (isPortrait()) {
			/* 竖屏情况下，0.8往上显示 */
			splashLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (height * splashHeight)));
		}else {
			/* 横屏情况下，0.8往上显示 */
			splashLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (height * splashHeight)));
		}
		// Portrait uses the "welcome" background, the "beian" string and 13sp text; landscape uses
		// "welcome2", "beian2" and 14sp text.
		if (isPortrait()) {
			// setBackground only exists from Jelly Bean (API 16) onward, so older devices use the
			// deprecated setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome));
			}else {
				rootLayout.setBackground(getResources().getDrawable(R.drawable.welcome));
			}
			beianLayoutParams.bottomMargin = (int) (height * (1 - splashHeight));
			tx_beian.setTextSize(13);
			tx_beian.setText(getIsBeiAnApp() ? getResources().getString(R.string.beian) : "");
			tx_beian.setLayoutParams(beianLayoutParams);
		}else {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome2));
			}else {
				rootLayout.setBackground(getResources().getDrawable(R.drawable.welcome2));
			}
			beianLayoutParams.bottomMargin = (int) (height * (1 - splashHeight));
			tx_beian.setTextSize(14);
			tx_beian.setText(getIsBeiAnApp() ? getResources().getString(R.string.beian2) : "");
			tx_beian.setLayoutParams(beianLayoutParams);
		}
		// Because the text is appended after a newline, a caption with no registration text starts
		// with an empty line.
		if (ContantReader.getAdsContantValueBool("IsShowSplashBanhao", true)) {
			tx_beian.setText(tx_beian.getText().toString() + "\n" + getBanhaoString());
		}
	}
	
	/**
	 * An explicitly requested orientation wins; otherwise the screen dimensions decide, and a
	 * square screen counts as landscape because width < height is false.
	 */
	public boolean isPortrait() {
		int ori = getRequestedOrientation();
		if (ori == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			return false;
		}
		if (ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			return true;
		}
		int width = BaseActivityHelper.getScreenWidth(this);
		int height = BaseActivityHelper.getScreenHeight(this);
		return width < height;
	}
	
	protected boolean getIsBeiAnApp() {
		return ContantReader.getAdsContantValueBool("IsBeiAnApp", true);
	}

	@Override
	protected void onResume() {
		// Starting the animation on every resume lets it continue after a pause, since pause and
		// stop both cancel pending ticks.
		theHelper.startProgressAnim();
		super.onResume();
		BaseActivityHelper.hideVirtualNavigation(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			BaseActivityHelper.hideVirtualNavigation(this);
		}
	}

	@Override
	protected void onPause() {
		theHelper.stopProgressAnim();
		super.onPause();
	}

	@Override
	protected void onStop() {
		theHelper.stopProgressAnim();
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Subclasses can override this; this version marks startup ready at once, so the helper
	 * reports success as soon as its minimum tick count is reached.
	 */
	public void initAppTask() {
		bIsInitReady = 1;
	}

	/**
	 * The isFinishing check keeps a late or repeated call from opening a second screen.
	 */
	public void initSuccess() {
		if (this.isFinishing())
			return;
		// 如果是第一次启动，提示新功能界面
		if (UserApp.isFirstStartVer(this)) {
			BaseActivityHelper.showGuide(this);
			// Recording the version here means the guide appears once per version and later
			// launches go straight to the main screen.
			UserApp.setLastVer(this);
		} else {
			BaseActivityHelper.showMain(this);
		}
		finishAct();
	}

	public void initFail() {
		if (this.isFinishing())
			return;
		// The error toast is shown only when startup never became ready; a nonzero value other
		// than 1 closes the screen silently.
		if (bIsInitReady == 0) {
			UserApp.showToastLong(getString(R.string.load_data_error));
		}
		finishAct();
	}
	/* 支持自定义版号 */
	protected String getBanhaoString() {
		// Reads banhao.txt from the assets as UTF-8, skips empty lines and trims the rest.
		// Portrait puts a newline after every line; landscape puts one only after the third, so
		// lines A, B, C, D give "ABC\nD". If the file is missing or unreadable, the error is
		// logged and whatever was collected is returned, which is empty if opening failed.
		StringBuffer sb = new StringBuffer();
		try {
			InputStreamReader inputReader = new InputStreamReader(getAssets()
					.open("banhao.txt"), "UTF-8");
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			int i = 0;
			while ((line = bufReader.readLine()) != null) {
				if (line.length() != 0) {
					i = i + 1;
					
						sb.append(line.trim());
						if (isPortrait()) {
							sb.append("\n");
						} else {
							if (i == 3) {
								sb.append("\n");
							}
						}
					}
				}
			bufReader.close();

		} catch (Exception e) {
			UserApp.LogD("版号文件未配置,或者读取错误。");
		}
		return sb.toString();
	}
}
