/*
 * Lazily created singleton that shares a title from the activity given to init, always on that
 * activity's UI thread. The share mode chooses between the system share and the ShareSDK one-key
 * panel. The callback gets 0 for the system path and the chosen platform's id for the panel.
 */
package com.weltaria.share;

import android.app.Activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.game.GameActHelper;

import java.util.HashMap;

/**
 * 游戏分享：分享方式为0时用ShareSDK的分享面板，否则用系统分享。
 * 分享完成后回调分享到的平台（ShareSDK的平台编号，系统分享为0）。
 */
public class DBTShare {
	public interface ShareCallback {
		void callback(int platType);
	}

	private static DBTShare instance = null;
	private Activity act = null;

	public static synchronized DBTShare getInstance() {
		if (instance == null) {
			instance = new DBTShare();
		}
		return instance;
	}

	/**
	 * Must run before shareApp, which dereferences this activity.
	 */
	public void init(Activity act) {
		this.act = act;
	}

	public void shareApp(final String title, final ShareCallback callback) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (GameActHelper.getShareMode() != 0) {
					BaseActivityHelper.shareAppBySys(act, title, title, title);
					// Called right after the system share is launched, not when the user finishes
					// sharing.
					callback.callback(0);
					return;
				}
				OnekeyShare oks = new OnekeyShare();
				oks.setTitle(title);
				oks.setText(title);
				oks.setCallback(new PlatformActionListener() {
					@Override
					public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
						callback.callback(platform.getId());
					}

					@Override
					public void onError(Platform platform, int action, Throwable t) {
						UserApp.LogD("DBTShare", "分享失败:" + t.getMessage());
					}

					@Override
					public void onCancel(Platform platform, int action) {
						UserApp.LogD("DBTShare", "分享取消");
					}
				});
				oks.show(act);
			}
		});
	}
}
