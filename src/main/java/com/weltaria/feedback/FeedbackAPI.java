/*
 * Builds a feedback page address from device and app details and opens it in a feedback activity.
 * showFeedback asks getURL for the address, and getURL turns the key/value pairs from getURLParams
 * into an encoded query string. getURLParams takes identifiers from the shared app helper, a
 * manifest meta-data value, a language code from getLanguage and a root flag from isRootSystem.
 * The root probe result is cached in a static field, so the file system is scanned only on the
 * first call.
 */
package com.weltaria.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.weltaria.common.UserApp;
import com.weltaria.common.act.FeedBackAct;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class FeedbackAPI {
	/**
	 * Forwarded to the feedback activity as the "initSuccess" extra.
	 */
	private static boolean initSuccess;
	
	/**
	 * Manifest meta-data key whose string value is sent as the appid parameter.
	 */
	private final static String UMENGIDKEY = "UMENG_APPKEY";
	
	/**
	 * Query parameter names; each becomes one key in the map built by getURLParams.
	 */
	private static final String UmengID = "appid";
	private static final String PackageName = "pkgid";
	private static final String AppVersion = "appver";
	private static final String DevVersion = "devver";
	private static final String DeviceMode = "devicemodel";
	private static final String DeviceOS = "os";
	private static final String DeviceOSVersion = "osver";
	private static final String Channel = "chnl";
	private static final String DeviceID = "deviceid";
	private static final String Language = "lang";
	private static final String IsRot = "isroot";

	/**
	 * Cached root-probe result: it starts unknown and the first isRootSystem call sets it to
	 * enabled or disabled.
	 */
	private static  int systemRootState = FeedbackAPI.kSystemRootStateUnknow;
	private static final int kSystemRootStateUnknow = -1;
	private static final int kSystemRootStateDisable = 0;
	private static final int kSystemRootStateEnable = 1;
	
	public static void showFeedback(Context context) {
        // The context must be an Activity; any other Context throws ClassCastException here.
        Activity act = (Activity)context;
		Intent intent = new Intent(act,FeedBackAct.class);
		intent.putExtra("initSuccess",initSuccess);
		intent.putExtra("url", getURL(context));
		act.startActivity(intent);
	}
	
	private static String getURL(Context context)
	{
		// Stays null when there are no parameters, because it is only assigned inside the loop.
		String url = null;
		Map<String, String> params = getURLParams(context);
		StringBuilder urlBuild = new StringBuilder("https://feedback.example/FeedbackServer/feedback/new.do");

		if (params != null && ! params.isEmpty()) {
			urlBuild.append("?");
			Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> param = iterator.next();
				// Keys are appended raw and values form-encoded. HashMap order is unspecified, so
				// the parameter order can vary, e.g. "?os=1&lang=en&isroot=0", with no trailing
				// '&'.
				urlBuild.append(param.getKey()).append('=').append(urlEncode(param.getValue()));
				if (iterator.hasNext()) {
					urlBuild.append('&');
					url = urlBuild.toString();
				} else {
					url = urlBuild.toString();
				}
			}
		}
		return url;
	}
	
	private static Map<String, String> getURLParams(Context context){
		Map<String, String> map = new HashMap<String, String>();
		map.put(DeviceID, UserApp.getDeviceId(false));
		map.put(UmengID, getUmengID(context));
		map.put(PackageName, UserApp.getAppPkgName(context));
		map.put(AppVersion, UserApp.getVersionName(context));
		map.put(DevVersion, "1.0");
		// Four build fields joined by commas, like "maker,product,brand,model"; urlEncode later
		// turns the commas into %2C.
		map.put(DeviceMode, String.format("%s,%s,%s,%s", Build.MANUFACTURER,Build.PRODUCT, Build.BRAND,Build.MODEL));//手机型号
		map.put(DeviceOS, "1");
		map.put(DeviceOSVersion, UserApp.getOsVersion(context));//系统版本
		map.put(Channel, UserApp.getAppChannelStatic());
		map.put(Language, getLanguage());
		map.put(IsRot, isRootSystem()?"1":"0");
		UserApp.getAppType();
		return map;
	}
	
	private static boolean isRootSystem(){
		// Return the cached answer, so the probe below runs only while the state is still unknown.
		if(systemRootState == kSystemRootStateEnable)
		{
			return true;
		}
		else if(systemRootState == kSystemRootStateDisable)
		{
			return false;
		}
		
		// Looks for an su binary in five system directories; the first one found marks the device
		// as rooted.
		String[] kSuSearchPaths = new String[]{"/system/bin/","/system/xbin/","/system/sbin/","/sbin/","/vendor/bin/"};
		try {
			for(int i = 0 ; i < kSuSearchPaths.length ; i++)
			{
				File su = new File(kSuSearchPaths[i]+"su");
				if(su != null && su.exists())
				{
					systemRootState = kSystemRootStateEnable;
					return true;
				}
			}
		} catch (Exception e) {
		}
		
		// Reached when no directory has su or the probe throws; both cases are cached as not
		// rooted.
		systemRootState = kSystemRootStateDisable;
		return false;
	}
	
	private static String getUmengID(Context context){
		ApplicationInfo appInfo;
		String data = "";
		try {
			// Reads the app's own manifest meta-data. A missing package, an absent metadata bundle
			// or any other exception lands in the catch and leaves the empty string.
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			data = appInfo.metaData.getString(UMENGIDKEY);
			if (data == null) {
				data = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	private static String urlEncode(String s) {
		// A null value becomes empty, so a missing field still gives "key=".
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is reported unsupported, the value is sent unencoded.
			return s;
		}
	}
	
	private static String getLanguage()
	{
		String language = "";
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
	
		// Chinese locales other than Taiwan map to "zh". For example, zh_CN and zh_HK give "zh",
		// while zh_TW skips this branch and matches the next, because Locale.TAIWAN's language is
		// also "zh".
		if(!Locale.TAIWAN.getCountry().equals(locale.getCountry()) && (Locale.CHINA.getLanguage().equals(lang)||
				Locale.CHINESE.getLanguage().equals(lang)||
				Locale.PRC.getLanguage().equals(lang)||
				Locale.SIMPLIFIED_CHINESE.getLanguage().equals(lang)
				))
		{
			language = "zh";
		}
		else if(Locale.TAIWAN.getLanguage().equals(lang))
		{
			language = "zh-TW";
		}
		else if(Locale.ENGLISH.getLanguage().equals(lang)||
				Locale.UK.getLanguage().equals(lang)||
				Locale.US.getLanguage().equals(lang)
				)
		{
			language = "en";
		}else if(Locale.FRANCE.getLanguage().equals(lang)||
				Locale.FRENCH.getLanguage().equals(lang)
				)
		{
			language = "fr";
		}else if(Locale.ITALIAN.getLanguage().equals(lang)||
				Locale.ITALY.getLanguage().equals(lang)
				)
		{
			language = "it";
		}else if(Locale.GERMAN.getLanguage().equals(lang)||
				Locale.GERMANY.getLanguage().equals(lang)
				)
		{
			language = "de";
		}
		else if(Locale.GERMAN.getLanguage().equals(lang))
		{
			language = "de";
		}
		else if(Locale.KOREAN.getLanguage().equals(lang)||
				Locale.KOREA.getLanguage().equals(lang)
				)
		{
			language = "ko";
		}else if(Locale.JAPAN.getLanguage().equals(lang)||
				Locale.JAPANESE.getLanguage().equals(lang)
				)
		{
			language = "ja";
		}
		else
		{
			// Any language not listed above falls back to this value.
			language = "orther";
		}
		
		return language;
	}
}
