/*
 * Bridges a Cocos2d-x game and Android. Most static methods get the running activity through
 * Cocos2dxActivity.getContext() and wrap platform services: the clipboard, copying files into the
 * public camera folder, screen orientation, opening URLs and apps, device identifiers and native
 * library loading. Feature switches are read from AdsContantReader keys, each with a default for
 * when the key is absent. Outcomes such as shares, comments and logins are reported back through
 * UserGameHelper callbacks. The one instance method, checkShowComment, runs a rate prompt whose
 * counters are cached in fields and mirrored to shared preferences.
 */
package com.weltaria.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.ShareSDKUtils;

import com.mob.MobSDK;
import com.weltaria.ad.AdsContantReader;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.login.LoginDelegate;
import com.weltaria.common.login.LoginUtil;
import com.weltaria.common.login.UserInfo;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.share.DBTShare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActHelper extends BaseActivityHelper{
	/**
	 * Calls to checkShowComment since the prompt last appeared; -1 means not yet loaded from the
	 * "reputation_req_times" preference.
	 */
	private int m_ReputationReqTimes = -1;
	/**
	 * Number of times the prompt has been shown; -1 until read from "reputation_times".
	 */
	private int m_ReputationShowTimes = -1;	
	/**
	 * Epoch milliseconds of the last prompt display; -1 until read from "reputation_time".
	 */
	private long m_ReputationShowTime = -1;

	/**
	 * The ordinals are the integer app codes the game passes in (Sina 0, Wechat 1, QQ 2, QQZone
	 * 3).
	 */
	private enum AppID {
		Sina, Wechat, QQ, QQZone
	}

	/**
	 * Ordinal codes accepted by getDeviceMsg (UUID 0 through IMSI 5); IDFA has no branch there, so
	 * code 2 yields an empty string.
	 */
	private enum DeviceType {
		UUID, MAC, IDFA, ANDROIDID, IMEI, IMSI
	}

	/**
	 * Message taken from a launch link, held statically until the game reads it; null until set.
	 */
	private static String DBT_GLOBE_INTENT = null;

	/**
	 * Built on the first qualifying call and reused for later displays.
	 */
	private Dialog reputationDialog = null;

	/**
	 * Every call increments the request counter. The prompt shows only when that counter reaches
	 * the threshold, fewer than showReputationTimes prompts have been shown, "done_comment" is not
	 * "1", and more than a day has passed since the last display. Example: with threshold 3 and
	 * limit 2, the third call shows it and resets requests to 0. After two displays it never shows
	 * again. Returns true only when shown.
	 */
	public boolean checkShowComment(int checkStartTimes, int showReputationTimes) {
		// The online "commenttimes" value overrides the threshold; checkStartTimes serves as the
		// default.
		int start_comment_times = TypeUtil.ObjectToIntDef(BaseActivityHelper.getOnlineConfigParams("commenttimes"), checkStartTimes);

		// Loaded once per helper instance; a stored value that is not an integer makes
		// Integer.parseInt throw NumberFormatException.
		if(m_ReputationReqTimes < 0){
			m_ReputationReqTimes = Integer.parseInt(UserApp.getSharePrefParamValue(theAct,
					"reputation_req_times", "0"));
		}
		m_ReputationReqTimes++;
		// Written back on every call, so the count survives restarts even when no prompt appears.
		UserApp.setSharePrefParamValue(theAct, 
				"reputation_req_times", TypeUtil.ObjectToString(m_ReputationReqTimes));
		if(m_ReputationReqTimes >= start_comment_times){
			if(m_ReputationShowTimes < 0){
				m_ReputationShowTimes = Integer.parseInt(UserApp.getSharePrefParamValue(theAct, 
						"reputation_times", "0"));
			}
			// The daily-interval check and the dialog are reached only while the display limit is
			// not met and no comment has been recorded.
			if(m_ReputationShowTimes < showReputationTimes && !"1".equals(UserApp.getSharePrefParamValue(theAct, "done_comment", "0"))){
				if(m_ReputationShowTime < 0){
					m_ReputationShowTime = Long.parseLong(UserApp.getSharePrefParamValue(theAct,
							"reputation_time", "0"));
				}
				long now = (new Date()).getTime();
				// INTERVAL_DAY is 86,400,000 ms; on a first run the stored time is 0, so any
				// current time passes.
				if(now > m_ReputationShowTime + AlarmManager.INTERVAL_DAY){
					if (reputationDialog == null) {
						// Vertical, centred white layout: the prompt image on top, then the
						// decline button, then the rate button.
						LinearLayout view = new LinearLayout(theAct);
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						view.setOrientation(LinearLayout.VERTICAL);
						view.setGravity(Gravity.CENTER_HORIZONTAL);
						view.setBackgroundColor(Color.WHITE);
						view.setLayoutParams(param);

						ImageView judgeImage = new ImageView(theAct);
						LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						imageParams.setMargins(0, 0, 0, 0);
						judgeImage.setBackgroundDrawable(BaseActivityHelper.getAssetImage(theAct, "reputation_txt_zh.png"));
						view.addView(judgeImage, imageParams);

						Button noButton = new Button(theAct);
						LinearLayout.LayoutParams noButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						noButtonParams.setMargins(0, 0, 0, 0);
						// Declining only closes the dialog. The counters were already updated when
						// it was shown, so the next prompt again needs the threshold and a full
						// day.
						View.OnClickListener noListener = new View.OnClickListener()
						{
							public void onClick(View v)
							{
								reputationDialog.dismiss();
							}
						};
						noButton.setOnClickListener(noListener);
						noButton.setBackgroundDrawable(BaseActivityHelper.getAssetImage(theAct, "reputation_no_zh.png"));
						view.addView(noButton, noButtonParams);

						Button judgeButton = new Button(theAct);
						LinearLayout.LayoutParams judgeButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						judgeButtonParams.setMargins(0, 0, 0, 0);
						// afterComment is reported only when showComment returns true.
						View.OnClickListener judgeListener = new View.OnClickListener()
						{
							public void onClick(View v)
							{
								reputationDialog.dismiss();
								if(BaseActivityHelper.showComment(theAct)){
									UserGameHelper.afterComment();
								}
							}
						};
						judgeButton.setOnClickListener(judgeListener);
						judgeButton.setBackgroundDrawable(BaseActivityHelper.getAssetImage(theAct, "reputation_yes_zh.png"));
						view.addView(judgeButton, judgeButtonParams);

						AlertDialog.Builder bd = new AlertDialog.Builder(theAct);
						// Not cancelable, so the back key cannot close it; one of the two buttons
						// must be pressed.
						bd.setIcon(android.R.drawable.ic_dialog_info).setCancelable(false);
						reputationDialog = bd.create();
						// show() comes before setContentView because an AlertDialog installs its
						// own content when first shown, which would replace a view set earlier.
						reputationDialog.show();
						reputationDialog.setContentView(view);
					}

					// Later qualifying calls redisplay the existing dialog.
					reputationDialog.show();
					// Record the display time, bump the shown count and reset the request counter,
					// each written to preferences so state matches after a restart.
					m_ReputationShowTime = now;
					UserApp.setSharePrefParamValue(theAct, 
							"reputation_time", TypeUtil.ObjectToString(m_ReputationShowTime));
					m_ReputationShowTimes++;
					UserApp.setSharePrefParamValue(theAct, 
							"reputation_times", TypeUtil.ObjectToString(m_ReputationShowTimes));
					m_ReputationReqTimes = 0;
					UserApp.setSharePrefParamValue(theAct, 
							"reputation_req_times", TypeUtil.ObjectToString(m_ReputationReqTimes));	
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keeps the text from the last '/', leading slash included: "/sdcard/x/shot.png" becomes
	 * "/shot.png", appended after ".../DCIM/Camera". A path with no '/' makes lastIndexOf return
	 * -1, and substring then throws.
	 */
	public static void copy2SystemDCIM(String copyFile)
	{
		String fileNameString = copyFile.substring(copyFile.lastIndexOf("/"), copyFile.length());
		GameActHelper.copyfile(new File(copyFile), 
				new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM).toString()+ "/Camera" 
						+ fileNameString), false);
	}

	/**
	 * The first two checks toast the failure text. An unreadable source toasts its absolute path
	 * instead. Each check returns before any target is created.
	 */
	public static void copyfile(File fromFile, File toFile, Boolean rewrite)
	{
		String copyFail = Cocos2dxActivity.getContext().getResources().getString(R.string.save_fail);
		String copySuccess = Cocos2dxActivity.getContext().getResources().getString(R.string.save_success);
		if (!fromFile.exists())
		{
			UserApp.showToastInThread(Cocos2dxActivity.getContext(), copyFail , false);
			return;
		}
		if (!fromFile.isFile())
		{
			UserApp.showToastInThread(Cocos2dxActivity.getContext(), copyFail , false);
			return;
		}
		if (!fromFile.canRead())
		{
			UserApp.showToastInThread(Cocos2dxActivity.getContext(), fromFile.getAbsolutePath(), false);
			return;
		}
		// Creates the missing target folders, such as Camera under DCIM.
		if (!toFile.getParentFile().exists())
		{
			toFile.getParentFile().mkdirs();
		}
		// 需要覆盖时先删除已存在的文件
		if (toFile.exists() && rewrite)
		{
			toFile.delete();
		}
		try
		(
			java.io.FileInputStream fromStream = new java.io.FileInputStream(fromFile);
			java.io.FileOutputStream toStream = new FileOutputStream(toFile)
		)
		{
			// Copies in 1 KB chunks; read returns -1 at end of file, which stops the loop.
			byte bt[] = new byte[1024];
			int c;
			while ((c = fromStream.read(bt)) > 0)
			{
				toStream.write(bt, 0, c); // 将内容写到新文件当中
			}
			fromStream.close();
			toStream.close();
			UserApp.showToastInThread(Cocos2dxActivity.getContext(), copySuccess , false);
			Log.d("pdargon", "copy file success");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			// On either failure the method returns here, so the media scan below runs only after a
			// successful copy.
			UserApp.showToastInThread(Cocos2dxActivity.getContext(), copyFail , false);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			UserApp.showToastInThread(Cocos2dxActivity.getContext(), copyFail , false);
			return;
		}
		// Asks the media scanner to index the new file so gallery apps list it.
		MediaScannerConnection.scanFile(Cocos2dxActivity.getContext(), new String[] { toFile.getAbsolutePath() },
				null, null);
	}

	public static void gotoAppStore(String appID) {
		boolean isMarketOk = true;
		// gotoMaket comes from BaseActivityHelper. Any exception it throws is taken to mean no
		// store app can open, and a hint toast is shown.
		try {
			gotoMaket(Cocos2dxActivity.getContext(), appID, null);
		} catch (Exception e) {
			isMarketOk = false;
		}
		if (!isMarketOk) {
			UserApp.showToast(Cocos2dxActivity.getContext().getString(R.string.no_market_hint));
		}
	}

	/**
	 * Returns the clipboard text, or "" when it is empty or any exception occurs. Before Honeycomb
	 * it uses the old text ClipboardManager. From Honeycomb on it concatenates every clip item
	 * coerced to text.
	 */
	public static String getClipboardMsg(Context ctx) {
		String msg = "";
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) ctx
						.getSystemService(Context.CLIPBOARD_SERVICE);
				msg = clipboard.getText().toString().trim();
			} else {
				android.content.ClipboardManager clipManager = (android.content.ClipboardManager) ctx
						.getSystemService(Context.CLIPBOARD_SERVICE);

				if (clipManager.hasPrimaryClip()) {
					ClipData clipData = clipManager.getPrimaryClip();
					int count = clipData.getItemCount();
					UserApp.LogD("GameActHelper", "count = "+ count);
					for (int i = 0; i < count; i++) {
						ClipData.Item clipdataItem = clipData
								.getItemAt(i);
						CharSequence str = clipdataItem.coerceToText(ctx);
						msg += str;
					}
					UserApp.LogD("GameActHelper", "msg = "+ msg);
					return msg;
				} else {
					UserApp.LogD("GameActHelper", "getClipboardMsg is Empty");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;
	}

	/**
	 * Reads on a new thread that first prepares its own Looper, then polls at most five times at
	 * 100 ms. It stops as soon as the buffer is non-empty. An empty clipboard therefore always
	 * costs about 500 ms, and a read slower than that returns "". StringBuffer is synchronized, so
	 * the worker's append is visible to this thread.
	 */
	public static String getClipboardMsg() {
		final StringBuffer buffer = new StringBuffer("");
		Thread t = new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				buffer.append(getClipboardMsg(Cocos2dxActivity.getContext()));
				Looper.myLooper().quit(); // 读完即退出，下面的 loop 随即返回
				Looper.loop();
			}
		};
		t.start();
		int i = 0;
		// 最多等待约500毫秒，直到读取到剪贴板内容
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			i++;
		} while (buffer.length() == 0 && i < 5);
		Log.d("GameActHelper", "ClipbordStr = " + buffer.toString());
		return buffer.toString();
	}

	/**
	 * Swaps the requested orientation between portrait and landscape. When it is unspecified, the
	 * current configuration picks the opposite fixed orientation. Any other requested mode, such
	 * as sensor, is only logged.
	 */
	public static void changeScreenOrientation() {
		Activity act = (Activity) Cocos2dxActivity.getContext();
		int requestedOrientation = act.getRequestedOrientation();
		// java层，如果为unspecified，先让其转到固定的方向
		if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				UserApp.LogD("C---L---2222--P");
			} else if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				UserApp.LogD("C---P--2222---L");
			} else {
				UserApp
						.LogD("getRequestedOrientation()="
								+ act.getRequestedOrientation());
			}
		} else if (act.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			UserApp.LogD("L---2222--P");
		} else if (act.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			UserApp.LogD("P--2222---L");
		} else {
			UserApp.LogD("getRequestedOrientation()="
					+ act.getRequestedOrientation());
		}

	}

	public static void openUrl(String url, boolean isBrowser) {
		try {
			// Any failure, such as no activity handling the URI, is logged and the game continues;
			// isBrowser does not affect the intent.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			Cocos2dxActivity.getContext().startActivity(intent);
		} catch (Exception e) {
			UserApp.LogD("GameActHelper","网址打开失败:URL = " + url
					+ "; \n错误原因:\n");
			e.printStackTrace();
		}
	}

	/**
	 * Stores the message for getGlobeIntent; also fed by setGlobeIntent(Intent) from launch links.
	 */
	public static void setGlobeIntent(String name) {
		DBT_GLOBE_INTENT = name;
	}
	public static String getGlobeIntent() {
		return DBT_GLOBE_INTENT;
	}

	public static boolean isShowFeedback() {
		return AdsContantReader.getAdsContantValueBool("ShowFeedback", true);
	}

	public static boolean isShowShare() {
		return AdsContantReader.getAdsContantValueBool("ShowShare", true);
	}

	public static boolean isAppInstalled(int appID) {
		// Codes with no mapped package pass "" to the install check.
		return UserApp.checkInstallPkg(Cocos2dxActivity.getContext(), getAppPackage(appID));
	}

	/**
	 * True only when ShowAdsBuyItems is on and at least one of the banner, interstitial or splash
	 * switches is on; a missing key counts as false.
	 */
	public static boolean isShowAdsBuyItems() {
		boolean isShow = false;
		isShow = AdsContantReader.getAdsContantValueBool("ShowAdsBuyItems",
				false);
		if (isShow) {
			isShow = AdsContantReader.getAdsContantValueBool("ShowBannerAd",
					false);
			if (!isShow) {
				isShow = AdsContantReader.getAdsContantValueBool(
						"ShowInterstitialAd", false);
			}

			if (!isShow) {
				isShow = AdsContantReader.getAdsContantValueBool("ShowSplashAd",
						false);
			}
			return isShow;
		} else {
			return isShow;
		}
	}

	public static void openApp(int appID) {
		UserApp.curApp().openApp(getAppPackage(appID));

	}

	/**
	 * Only QQ (2) and Wechat (1) map to a package; Sina, QQZone and unknown codes return "".
	 */
	public static String getAppPackage(int appID) {
		String strApp = "";
		if (AppID.QQ.ordinal() == appID) {
			strApp = "com.tencent.mobileqq";
		} else if (AppID.Wechat.ordinal() == appID) {
			strApp = "com.tencent.mm";
		}

		return strApp;
	}

	public static boolean isShowRealNameRegistration() {
		return AdsContantReader.getAdsContantValueBool(
				"ShowRealNameRegistration", true);
	}

	/**
	 * The platform code chosen by the share sheet is passed to afterShareApp when DBTShare invokes
	 * the callback.
	 */
	public static void shareApp(String title) {
		DBTShare.getInstance().shareApp(title, new DBTShare.ShareCallback() {
			@Override
			public void callback(int platType) {
				UserGameHelper.afterShareApp(platType);
			}
		});
	}

	/**
	 * 获取分享模式
 	 */
	public static int getShareMode() {
		return AdsContantReader.getAdsContantValueInt("ShareMode", 0);
	}

	public static int getScreenWidth() {
		// Both screen queries delegate to BaseActivityHelper with the current game context.
		return BaseActivityHelper.getScreenWidth(Cocos2dxActivity.getContext());
	}

	public static int getScreenHeight() {
		return BaseActivityHelper.getScreenHeight(Cocos2dxActivity.getContext());
	}

	/**
	 * gnustl_shared is loaded first so the game library's dependency is present. Its failure is
	 * only printed, so the game library load is still attempted.
	 */
	public static void onLoadNativeLibraries(Context ctx) {
		//.so依赖库时。先加载依赖库gnustl_shared
		try {
			System.loadLibrary("gnustl_shared");
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			// The library name comes from the manifest meta-data "android.app.lib_name"; missing
			// meta-data ends in the catch.
			ApplicationInfo ai = ctx.getPackageManager().
					getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			String libName = ai.metaData.getString("android.app.lib_name");
			System.loadLibrary(libName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void shareAppBySys(String title, String subject, String text) {
		// afterShareApp(0) is reported as soon as the system share is launched, not when the user
		// finishes sharing.
		shareAppBySys(Cocos2dxActivity.getContext(), title, subject, text);
		UserGameHelper.afterShareApp(0);
	}

	/**
	 * Same pattern for an image file: launch the system share, then report platform 0 at once.
	 */
	public static void shareImageBySys(String title, String subject, String text, String filepath) {
		shareImageBySys(Cocos2dxActivity.getContext(), title, subject, text, filepath);
		UserGameHelper.afterShareApp(0);
	}
	
	public static boolean isShowContactInformation(){
		return AdsContantReader.getAdsContantValueBool("ShowContactInformation", true);
	}
	
	/**
	 * Maps an ordinal code to an identifier: UUID 0, MAC 1, ANDROIDID 3, IMEI 4, IMSI 5. Any other
	 * code returns "".
	 */
	public static String getDeviceMsg(int type) {
		String msg = "";
		Context ctx = Cocos2dxActivity.getContext();
		if (type == DeviceType.UUID.ordinal()) {
			msg = getDeviceUUID(ctx);
		} else if (type == DeviceType.MAC.ordinal()) {
			msg = getDeviceMac(ctx);
		} else if (type == DeviceType.ANDROIDID.ordinal()) {
			msg = getAndroidID(ctx);
		} else if (type == DeviceType.IMEI.ordinal()) {
			msg = getDeviceIMEI(ctx);
		} else if (type == DeviceType.IMSI.ordinal()) {
			msg = getDeviceIMSI(ctx);
		}

		return msg;
	}

	/**
	 * Returns "" when WifiManager reports no address or any call throws.
	 */
	public static String getDeviceMac(Context ctx) {
		String mac = "";
		try {
			WifiManager wifiManager = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info.getMacAddress() != null) {
				mac = info.getMacAddress();
			}
		} catch (Exception e) {
		}
		return mac;
	}

	/**
	 * Generated once and stored under "uuid" in the "GameActHelper" preferences, so it stays the
	 * same until app data is cleared. commit writes synchronously before returning.
	 */
	public static String getDeviceUUID(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(
				"GameActHelper", Context.MODE_PRIVATE);
		String uniqueId = preferences.getString("uuid", "");
		if (uniqueId == null || uniqueId.length() == 0) {
			UUID uuid = UUID.randomUUID();
			uniqueId = uuid.toString();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("uuid", uniqueId);
			editor.commit();
		}

		return (uniqueId == null ? "" : uniqueId);
	}

	/**
	 * A null subscriber id, for example with no SIM, becomes "".
	 */
	public static String getDeviceIMSI(Context ctx) {
		String imsi = "";
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = tm.getSubscriberId();
		return (imsi == null ? "" : imsi);
	}

	public static String getDeviceIMEI(Context ctx) {
		String imei = "";
		TelephonyManager telephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null device id becomes "", as with the other identifiers.
		imei = telephonyManager.getDeviceId();
		return (imei == null ? "" : imei);
	}

	public static String getAndroidID(Context ctx) {
		// Read from the secure settings provider; null becomes "".
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (androidId == null ? "" : androidId);
	}

	/**
	 * The location, comment-type and like-type codes all default to 0 when the key is absent.
	 */
	public static int getAppLocal() {
		return AdsContantReader.getAdsContantValueInt("AppLocation", 0);
	}

	public static int getCommentType() {
		return AdsContantReader.getAdsContantValueInt("GooglePlayCommentType",
				0);
	}

	public static int getLikeType() {
		return AdsContantReader
				.getAdsContantValueInt("GooglePlayLikeType", 0);
	}

	/**
	 * Opens the scheme URL only when the package is installed and enabled. Returns false for a
	 * disabled app or a missing package; the missing case is logged.
	 */
	public static boolean openAppScheme(String packageName, String schemeURL) {
		Context context = Cocos2dxActivity.getContext();
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
			if (appInfo.enabled) {
				Uri uri = Uri.parse(schemeURL);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			UserApp.LogD(String.format("通过Scheme打开App失败,包名:%s, scheme url:%s", packageName, schemeURL));
		}
		
		return false;
	}

	/**
	 * An empty TAG falls back to the untagged log call.
	 */
	public static void LogD(String TAG, String msg){
		if(TAG.isEmpty()){
			UserApp.LogD(msg);
		}
		else{
			UserApp.LogD(TAG, msg);
		}
	}
	
	public static boolean isShowOneEntraceForMoreGameStatic(){
		return AdsContantReader.getAdsContantValueBool("isShowOneEntraceForMoreGame", false);
	}	

	public static  String getMacAdress(){
		return UserApp.getLocalMacAddress(Cocos2dxActivity.getContext());
	}

	/**
	 * ShareSDKUtils.prepare runs before MobSDK.init. With an empty SHARE_SDK_KEY, init is skipped
	 * and a long toast warns instead. The SSO setting is applied either way.
	 */
	public static void initShareSDK(MainGameAct act) {
		ShareSDKUtils.prepare();
		String mobAppkey = AdsContantReader.getAdsContantValueString("SHARE_SDK_KEY", "");
		String mobAppsecret = AdsContantReader.getAdsContantValueString("SHARE_SDK_SECRET", "");
		if(mobAppkey.isEmpty()){
			UserApp.showToastInThread(act, "没有配置SHARE_SDK_KEY！！！", true);
			UserApp.LogD("没有配置SHARE_SDK_KEY！！！");
		}
		else{
			MobSDK.init(act, mobAppkey, mobAppsecret);
		}
		ShareSDKUtils.disableSSOWhenAuthorize(false);
	}

	/**
	 * 分屏
	 */
	public static void setSamsungSplitScene(){
		// Loads the multi-window activity class by name, builds it with the app context and calls
		// isMinimized. Any failure, including the class being absent, is only logged.
		try {
			@SuppressWarnings("rawtypes")
			Class SMultiWindowActivity = Class.forName("com.samsung.android.sdk.multiwindow.SMultiWindowActivity");
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Constructor constructor = SMultiWindowActivity.getConstructor(Context.class);
			Object multiWindowActivity = constructor.newInstance(GameApp.curApp());
			Method method = SMultiWindowActivity.getMethod("isMinimized");
			method.invoke(multiWindowActivity);
		} catch (Exception e) {
			UserApp.LogD("samsung multiwindow error");
		}
}

	/**
	 * 百度统计
	 * @param act
	 */
	public static void baiduStatisticsOnResume(MainGameAct act) {
		// Runs only when the BDAPPKEY value is non-empty.
		if(!UserApp.getAndroidValueStatic("BDAPPKEY").equals("")
				&& UserApp.getAndroidValueStatic("BDAPPKEY").length() > 0){
			try {
				// The statistics class is resolved by name at runtime, so when it is absent the
				// call ends in the catch and a log line.
				@SuppressWarnings({"rawtypes"})
				Class statServiceClass = Class.forName("com.baidu.mobstat.StatService");
				Method method = statServiceClass.getMethod("onResume", Context.class);
				method.invoke(statServiceClass.newInstance(), act);
			} catch (Exception ee) {
                UserApp.LogD("Baidu Stat onResume Failed");
			}
		}
	}

	/**
	 * Pause counterpart of baiduStatisticsOnResume, with the same BDAPPKEY guard and reflective
	 * call.
	 */
	public static void baiduStatisticsOnPause(MainGameAct act) {
		if(!UserApp.getAndroidValueStatic("BDAPPKEY").equals("")
				&& UserApp.getAndroidValueStatic("BDAPPKEY").length() > 0){
			try {
				@SuppressWarnings({"rawtypes"})
				Class statServiceClass = Class.forName("com.baidu.mobstat.StatService");
				Method method = statServiceClass.getMethod("onPause", Context.class);
				method.invoke(statServiceClass.newInstance(), act);
			} catch (Exception ee) {
				UserApp.LogD("Baidu Stat onPause Failed");
			}
		}
	}

	public static void setGlobeIntent(Intent intent){
		if (intent != null && "dbtopen".equals(intent.getScheme())) {
			try {
				String url = intent.getDataString();
				Map<String, Object> map = getUrlParams(url);
				if(map.containsKey("msg")){
					String msg = TypeUtil.ObjectToString(map.get("msg"));
					setGlobeIntent(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Map<String, Object> getUrlParams(String url){
        // indexOf returns -1 when there is no '?', so the +1 makes the whole string the parameter
        // text.
        String param = url.substring(url.indexOf("?")+1, url.length());
		UserApp.LogD("scheme param:"+param);
        Map<String, Object> map = new HashMap<String, Object>();
        // Keeps only parts with exactly one '=': "a=1&b&c=2=3" yields {a=1}. Values are not
        // URL-decoded, and a later duplicate key overwrites an earlier one.
        String[] params = param.split("&");
        for(int i = 0; i < params.length; i++){
            String[] p=params[i].split("=");
            if(p.length==2){
                map.put(p[0], p[1]);
            }
        }
		if(params.length == 0){
			String[] p=param.split("=");
			if(p.length==2){
				map.put(p[0], p[1]);
			}
		}
        return map;
    }

	/**
	 * Starts the platform login. Success reports code 1 with the user info serialized by
	 * userInfo.toString(ctx); failure reports code 0 with the failure message.
	 */
	public static void loginStatic() {
		final Context ctx = Cocos2dxActivity.getContext();
		LoginDelegate delegate = new LoginDelegate() {
			public void onLoginSuccess(UserInfo userInfo) {
				UserApp.LogD("Login Utils", "登入成功:" + userInfo.userId);
				UserGameHelper.loginCallback(1, userInfo.toString(ctx));
			}

			public void onLoginFailed(int errorCode, String loginInfo) {
				UserApp.LogD("Login Utils", "登入失败， code = " + errorCode + ", msg = " + loginInfo);
				UserGameHelper.loginCallback(0, loginInfo);
			}
		};
		LoginUtil.getInstance().gameStartLogin(ctx, delegate);
	}
}
