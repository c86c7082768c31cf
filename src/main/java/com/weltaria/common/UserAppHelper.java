/*
 * Analytics and install-tracking hooks for the app, used as one shared instance. init sets up
 * WKConfig with keys read from the ads constants, only in the main process; onResume and onPause
 * report page start and end to WKData under the activity's class name. onActivate, when the
 * isWifiReaderApp constant is true, sends device identifiers to a token endpoint and, on success,
 * forwards the returned fields to a second endpoint, after which a preference flag stops further
 * uploads.
 */
package com.weltaria.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.weltaria.ad.AdsContantReader;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.CommonUtil;
import com.wifi.openapi.WKConfig;
import com.wifi.openapi.data.WKData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserAppHelper extends UserAppHelperTemplate {
	
	@Override
	public String getSelfClassName() {
		return UserAppHelper.class.getName();
	}

	private static UserAppHelper userAppHelper;

	public static synchronized UserAppHelper getInstance() {
		if (userAppHelper == null) {
			userAppHelper = new UserAppHelper();
		}
		return userAppHelper;
	}

	@Override
	public void init(Application app) {
		super.init(app);

		String cur_process_name = getProcessName(app, android.os.Process.myPid());

		// 仅在主进程中初始化
		if (cur_process_name.endsWith((UserApp.getAppPkgName(app))))
		{
			String WIFI_APP_ID = AdsContantReader.getAdsContantValueString("WIFI_APP_ID","");
			String WIFI_AES_KEY = AdsContantReader.getAdsContantValueString("WIFI_AES_KEY","");
			String WIFI_AES_IV = AdsContantReader.getAdsContantValueString("WIFI_AES_IV","");
			String WIFI_MD5_KEY = AdsContantReader.getAdsContantValueString("WIFI_MD5_KEY","");
			
			// CHANNEL为分发渠道
			WKConfig.init(app, WIFI_APP_ID, WIFI_AES_KEY, WIFI_AES_IV,
					WIFI_MD5_KEY, UserApp.curApp().getAppChannel());
			
			UserApp.LogD("WkAnalyticsAgent init");
		}
	}

	// 获取进程号对应的进程名
	public String getProcessName(Context cxt, int pid) {
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		// Returns null when the process list is unavailable or no entry has the given pid.
		if (runningApps == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}

	@Override
	public void onResume(Activity act) {
		WKData.onPageStart(act.getClass().getName());
		UserApp.LogD(
				"WkAnalyticsAgent onResume:"+act.getClass().getName());
	}

	@Override
	public void onPause(Activity act) {
		WKData.onPageEnd(act.getClass().getName());
		UserApp.LogD("WkAnalyticsAgent onPause:"+act.getClass().getName());
	}

	private final static String serverUrlRoot = "https://read.wifi.com";

	@Override
	public void onActivate() {
		super.onActivate();
		if (AdsContantReader.getAdsContantValueBool("isWifiReaderApp",false)) {
			// 数据回传(Activate)
			doUploadDownAndOpen(serverUrlRoot + "/activity/token",
					getTrackParams(), false);
		} else {
			UserApp.LogD("UserAppHelper onActivate",
					"do not meet the condition");
		}
	}

	/**
	 * Builds a new mutable map on each call; doUploadDownAndOpen later adds server fields to this
	 * same map.
	 */
	private Map<String, Object> getTrackParams() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("aid", UserApp.getAndroidId()); // android id
		params.put("imei", UserApp.getIMEI()); // imei
		params.put("mac", UserApp.getLocalMacAddress()); // mac
		params.put("pkg",
				UserApp.getAppPkgName(UserApp.curApp())); // pkg

		return params;
	}

	public void doUploadDownAndOpen(final String serverUrl,
			final Map<String, Object> params, final boolean isOverTrack) {
		// Once isTrackOnActivateToWifiReaderServer is "1", every later call returns without any
		// request.
		String sUp = UserApp.curApp().getSharePrefParamValue(
				"isTrackOnActivateToWifiReaderServer", "0");
		if (!"1".equals(sUp)) {
			try {
				String result = NetUtil.getUrlData(serverUrl, params, null);

				// Only a response whose result is "success" moves on; any exception, including a
				// non-JSON reply, is logged and leaves the flag unset, so the next onActivate
				// starts over.
				JSONObject jsonObj = new JSONObject(result);
				if (jsonObj.has("result")
						&& jsonObj.getString("result").equals("success")) {
					// The second step (isOverTrack true) only records completion; the first step
					// copies whichever of stt, ste, acid, kind, did and sign the data object holds
					// into params and calls itself once for the second endpoint, so recursion goes
					// at most one level deep.
					if (isOverTrack) {
						UserApp.curApp().setSharePrefParamValue(
								"isTrackOnActivateToWifiReaderServer", "1");
					} else {
						if (!isOverTrack && jsonObj.has("data")) {

							JSONObject dataObject = jsonObj
									.getJSONObject("data");
							if (dataObject.has("stt")) {
								params.put("stt", dataObject.getString("stt"));
							}
							if (dataObject.has("ste")) {
								params.put("ste", dataObject.getInt("ste"));
							}
							if (dataObject.has("acid")) {
								params.put("acid",
										dataObject.getString("acid"));
							}
							if (dataObject.has("kind")) {
								params.put("kind",
										dataObject.getString("kind"));
							}
							if (dataObject.has("did")) {
								params.put("did",
										dataObject.getString("did"));
							}
							if (dataObject.has("sign")) {
								params.put("sign",
										dataObject.getString("sign"));
							}
							doUploadDownAndOpen(serverUrlRoot
									+ "/activity/xcall", params, true);
						}
					}
				}
			} catch (Exception e) {
				UserApp.LogD(CommonUtil.getExceptionMsg(e));
			}
		}
	}
}
