/*
 * Serves as the application's base Application class and a grab-bag of static helpers. On create
 * it installs the exception handler and, only in the main process, runs one-time setup; onAppStart
 * runs the start-up services once, and doAppExit clears saved parameters and ends the process. Two
 * in-memory maps, user properties and global parameters, are written as strings to the USER_INFO
 * and GPARAM_DATA preference files by saveAppInfo and read back once by restoreAppInfo. The static
 * helpers reach the running instance through curApp to read APP_PARAM preferences, manifest
 * meta-data, package data, Build fields and telephony values, and logging is gated on
 * isDebugVersion.
 */
package com.weltaria.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.weltaria.common.ct.CtUrlParser;
import com.weltaria.common.utils.AppRuntimeCancelException;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.common.utils.MacAddress;
import com.weltaria.common.utils.TypeUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 自定义应用程序基类
 * 
 */
public class UserApp extends Application {

	/**
	 * Default tag used by the one-argument LogD and LogE overloads.
	 */
	static final String TAG = "com.weltaria.common.UserApp";

	// 版本key
	static final String VERTYPE_KEY = "APPVER_TYPE";
	// 注册key
	static final String WELTARIA_KEY = "WELTARIA_KEY";
	// 渠道号key
	static final String CHANNEL_KEY = "UMENG_CHANNEL";

	/**
	 * When false, isDebugVersion returns true whatever isDev finds, which turns on every LogD/LogE
	 * call and the debug-only stack traces; this class never reassigns it.
	 */
	protected static boolean IS_PRO_MODE = true;

	/**
	 * Set only by doAppExit and cleared by onAppStart, which re-runs initApp first when it finds
	 * this set.
	 */
	protected boolean appExited = false;
	/**
	 * Guards the one-time start-up block in onAppStart; setMainAct can also set it, and this class
	 * never clears it.
	 */
	protected boolean appStarted = false;
	/**
	 * Typed as Context, but exitApp casts it to MainAct, MainActGroup or Activity, so whatever
	 * setMainAct receives must be an Activity.
	 */
	protected Context mainActivity = null;

	/**
	 * updateUserInfo only overwrites keys that are already present, so initDefUserProps or
	 * restoreUserInfo must seed the keys first; after a restore every value is a String.
	 */
	protected Map<String, Object> userProps = new HashMap<String, Object>();
	/**
	 * Free-form shared values; saveGParamMap persists only String, Character, StringBuffer and
	 * Number entries, and restoreGParamMap brings each back as a String.
	 */
	protected Map<String, Object> globalParams = new HashMap<String, Object>();
	/**
	 * Handed out by reference through getUrlParsers; this class never adds to it, so callers fill
	 * and read the same list.
	 */
	protected List<CtUrlParser> urlParsers = new ArrayList<CtUrlParser>();
	/**
	 * Handed out by reference through getActParsers; this class never adds to it.
	 */
	protected Map<String, String> actParsers = new HashMap<String, String>();

	/**
	 * Static, so it keeps the class name of the last Activity passed to onResume across all
	 * instances.
	 */
	public static String lastActName = "";
	/**
	 * Makes restoreAppInfo run at most once per instance.
	 */
	protected boolean isRestored = false;

	public boolean checkEmulator = false;

	/**
	 * Defaults to true and is read only through isGameApp here.
	 */
	protected boolean isGameApp = true;

	/**
	 * Bound lazily to the APP_PARAM file by the instance get/set/remove helpers and nulled by
	 * doAppExit; setAppParams can point it at another store, while the static overloads always
	 * open APP_PARAM directly.
	 */
	protected SharedPreferences app_params;

	public void setAppParams(SharedPreferences app_params) {
		this.app_params = app_params;
	}

	/**
	 * Obtains the running instance from UserAppEnv through jniCall with selector "0" and casts it;
	 * a non-UserApp result throws ClassCastException. isAppStarted, isAppExited and showToastEx
	 * test for null, but most static helpers call methods on the result directly.
	 */
	public static UserApp curApp(Context context) {
		return (UserApp) UserAppEnv.getAppEnv().jniCall("0", context);
	}

	public static UserApp curApp() {
		return UserApp.curApp(null);
	}

	static final String FINDPWD_HINT_PARAM = "FINDPWD_HINT";
	/**
	 * Lookup table for digest: index 0..15 gives the lowercase hex character for one nibble.
	 */
	private static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	@Override
	public void onCreate() {
		LogD("app create");
		// Order is superclass, then the exception handler, then initApp; initApp does real work
		// only in the main process.
		super.onCreate();
		AppExceptionHandler.getInstance().init(this);
		 initApp();
	}

	@Override
	public void onLowMemory() {
		LogD("mem low");
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		LogD("app term");
		// Routes termination through doAppExit, which clears saved global parameters and calls
		// System.exit.
		doAppExit();
		super.onTerminate();
	}

	/**
	 * 应用启动
	 */
	public void onAppStart() {
		// If doAppExit ran earlier in this process, redo initialisation before any start-up work.
		if (appExited) {
			initApp();
		}
		if (!appStarted) {
			LogD("app on start...");
			// Debug mode is passed to BaseActivityHelper before the other start-up calls.
			BaseActivityHelper.setDebugMode(isDebugVersion());
			BaseActivityHelper.syncFeedback(this);
			BaseActivityHelper.updateOnlineConfig(this);
			BaseActivityHelper.initServerURL(this);
			BaseActivityHelper.startPushServices(this);
			// Set after the calls so the block runs once per process; if setMainAct set it first,
			// these services are skipped.
			appStarted = true;
			LogD("app started...");
		}
		// Cleared on every start, so isAppExited reports false afterwards.
		appExited = false;
	}

	/**
	 * 应用进入前台
	 *
	 * @param act
	 */
	public void onResume(Activity act) {
		// A null Activity leaves lastActName holding the previous name.
		if (act != null) {
			lastActName = act.getClass().getName();
		}
	}

	/**
	 * 应用错误
	 *
	 * @param err
	 */
	public void onAppError(String err) {
		BaseActivityHelper.reportError(this, err);
	}

	/**
	 * 应用启动初始化
	 */
	public synchronized void initApp() {
		LogD("app init...");

		// getProcessName returns null when the pid is not listed, and equals(null) is false, so
		// initialisation is skipped then.
		String curProcessName=getProcessName(this, android.os.Process.myPid());

		// Only the process whose name equals the package name does the setup; a secondary process
		// whose name adds a ":" suffix to the package skips it.
		if (getAppPkgName(this).equals(curProcessName) ) {
			doInitAppInMainProcess();
		}

	}

	public void doInitAppInMainProcess() {
		LogD("app init ex...");
		// Assigned before the jniCall and the helper calls below, so anything they reach through
		// UserAppEnv finds the context already set.
		UserAppEnv.appContext = UserApp.this;
		UserAppEnv.getAppEnv().jniCall("1", "1");

		BaseActivityHelper.uploadDownAndOpenInThread();

		UserAppHelperTemplate.getInstance().init(UserApp.this);

        BaseActivityHelper.initBuglyStatic(this);

		LogD("app init ex End...");

	}
	
	/** 
	 * 获取进程号对应的进程名 
	 *  
	 * @param pid 进程号 
	 * @return 进程名 
	 */  
	public static String getProcessName(Context cxt, int pid) {  
	    // Linear search of running processes for the matching pid; returns null if the list is
	    // null or contains no such pid.
	    ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();  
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
	

	private void mainActInit() {
	}

	/**
	 * Marks the app started without running onAppStart's start-up services, so a later onAppStart
	 * finds appStarted true and skips them.
	 */
	public void setMainAct(Context mainAct) {
		if (!appStarted) {
			LogD("app started...");
			appStarted = true;
		}

		mainActivity = mainAct;
		mainActInit();
	}

	public Context getMainAct() {
		return mainActivity;
	}

	public static boolean isAppStarted() {
		// curApp is called twice; a null instance counts as not started.
		return curApp() == null ? false : curApp().appStarted;
	}

	public static boolean isAppExited() {
		// A null instance counts as exited.
		return curApp() == null ? true : curApp().appExited;
	}

	/**
	 * 应用退出
	 */
	public void doAppExit() {
		LogD("app exit..");
		// Saved global parameters are cleared before the exit flag is set; the USER_INFO file is
		// left as it is.
		clearSaveAppInfo();
		appExited = true;
		// Nulled so the instance preference helpers reopen APP_PARAM on next use.
		app_params = null;
		BaseActivityHelper.onKillProcess(this);
		// Ends the process, so nothing after a doAppExit call runs.
		System.exit(0);
	}

	/**
	 * 初始化默认用户属性
	 */
	public void initDefUserProps() {
		// Clears everything, then seeds the three default keys; USERID is stored as the Integer 0.
		userProps.clear();
		userProps.put("USERID", 0);
		userProps.put("USERNAME", "guest");
		userProps.put("REALNAME", "游客");
	}

	public Map<String, Object> getUserProps() {
		return userProps;
	}

	public int getUserId() {
		// USERID may be an Integer (from the defaults) or a String (after restoreUserInfo);
		// TypeUtil.ObjectToInt converts it.
		return TypeUtil.ObjectToInt(userProps.get("USERID"));
	}

	/**
	 * 保存用户信息
	 */
	public void saveUserInfo() {

		// Every value goes into USER_INFO as a string, with null stored as ""; for example USERID
		// 0 is written as "0". commit writes synchronously.
		SharedPreferences user_sp = getSharedPreferences("USER_INFO",
				MODE_PRIVATE);
		SharedPreferences.Editor ed = user_sp.edit();
		for (String k : userProps.keySet()) {
			String v = TypeUtil.ObjectToString(userProps.get(k));
			if (v == null) v = "";
			ed.putString(k, v);
		}
		ed.commit();
	}

	public void updateUserInfo(Map<String, Object> data) {
		if (data == null || data.isEmpty())
			return;
		for (String k : data.keySet()) {
			// Incoming keys are upper-cased before lookup: {"userName": "bob"} updates USERNAME,
			// while a key with no existing upper-case match is dropped.
			if (userProps.containsKey(k.toUpperCase())) {
				userProps.put(k.toUpperCase(), data.get(k));
			}
		}
	}

	/**
	 * 初始化全局参数
	 */
	public void initGlobalParams() {
		globalParams.clear();
	}

	/**
	 * 获取全局参数值
	 * 
	 * @param name
	 * @return
	 */
	public String getGParamValue(String name) {
		// Converts through TypeUtil.ObjectToString, so non-string values come back in string form.
		return TypeUtil.ObjectToString(globalParams.get(name));
	}

	/**
	 * 获取全局参数值
	 * 
	 * @param name
	 * @return
	 */
	public Object getGParamObject(String name) {
		return globalParams.get(name);
	}

	/**
	 * 移除全局参数
	 */
	public void removeGParam(String name) {
		globalParams.remove(name);
	}

	/**
	 * 设置全局参数值
	 * 
	 * @param name
	 * @param val
	 */
	public void setGParamValue(String name, Object val) {
		globalParams.put(name, val);
	}

	/**
	 * 获取所有全局参数
	 * 
	 * @return
	 */
	public Map<String, Object> getGParamMap() {
		// Returns the live map, so callers' changes alter this object's state directly.
		return globalParams;
	}

	/**
	 * 保存全局参数
	 */
	public void saveGParamMap() {
		// The file is not cleared first, so keys removed from globalParams stay on disk until
		// clearSaveGParamMap runs.
		SharedPreferences gparam_sp = getSharedPreferences("GPARAM_DATA",
				MODE_PRIVATE);
		SharedPreferences.Editor ed = gparam_sp.edit();
		for (String k : globalParams.keySet()) {
			Object o = globalParams.get(k);
			// Other types, such as lists or maps, are skipped without notice and are lost on
			// restore.
			if (o instanceof String || o instanceof Character
					|| o instanceof StringBuffer || o instanceof Number) {
				String v = TypeUtil.ObjectToString(o);
				if (v == null) v = "";
				ed.putString(k, v);
			}
		}
		ed.commit();
	}

	/**
	 * 获取参数值
	 * 
	 * @param name
	 * @return
	 */
	public String getSharePrefParamValue(String name, String defValue) {
		// Binds APP_PARAM on first use, or again after doAppExit has nulled the field.
		if (app_params == null) app_params = getSharedPreferences("APP_PARAM",
				MODE_PRIVATE);
		return app_params.getString(name, defValue);
	}

	public static String getSharePrefParamValue(Context ctx, String name, String defValue) {
		// Always reads APP_PARAM, even when setAppParams has pointed the instance field elsewhere.
		SharedPreferences app_params = ctx.getSharedPreferences("APP_PARAM",
				MODE_PRIVATE);
		return app_params.getString(name, defValue);
	}

	/**
	 * 设置参数值
	 * 
	 * @param name
	 * @param val
	 */
	public void setSharePrefParamValue(String name, String val) {
		if (app_params == null) app_params = getSharedPreferences("APP_PARAM",
				MODE_PRIVATE);
		// commit writes synchronously on the calling thread.
		app_params.edit().putString(name, val).commit();
	}

	public static void setSharePrefParamValue(Context ctx, String name, String val) {
		SharedPreferences app_params = ctx.getSharedPreferences("APP_PARAM",
				MODE_PRIVATE);
		app_params.edit().putString(name, val).commit();
	}

	/**
	 * 移除参数
	 * 
	 * @param name
	 */
	public void removeSharePrefParam(String name) {
		if (app_params == null) app_params = getSharedPreferences("APP_PARAM",
				MODE_PRIVATE);
		app_params.edit().remove(name).commit();
	}

	public static void removeSharePrefParam(Context ctx, String name) {
		SharedPreferences app_params = ctx.getSharedPreferences("APP_PARAM",
				MODE_PRIVATE);
		app_params.edit().remove(name).commit();
	}

	public static boolean isTaskCancelMessage(Object res) {
		// A null result also counts as cancelled, as do AppRuntimeCancelException and
		// InterruptedException.
		return res == null || res instanceof AppRuntimeCancelException
				|| res instanceof InterruptedException;
	}

	public static void showMessage(Context ctx, String title, String message) {
		// ctx must be able to host a dialog, normally an Activity; the title is set only when it
		// is non-empty.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if (title != null && title.length() > 0)
			builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public static void showToast(Context context, String message) {
		showToastEx(context, message, false);
	}

	public static void showToast(String message) {
		showToastEx(null, message, false);
	}

	public static void showToastEx(Context context, String message,
			boolean isLong) {
		// A null context falls back to the application instance; if that is also null, nothing is
		// shown.
		if (context == null) {
			context = UserApp.curApp(null);
		}
		if (context != null) {
			Toast.makeText(context, message,
					isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}

	public static void showToastLong(Context context, String message) {
		showToastEx(context, message, true);
	}

	public static void showToastLong(String message) {
		showToastEx(null, message, true);
	}

	public static void showToastInThread(final Context context,
			final String message, final boolean isLong) {
		new Thread() {
			@Override
			public void run() {
				// prepare gives this worker thread the Looper that Toast needs, and loop then runs
				// that thread's message queue.
				Looper.prepare();
				UserApp.showToastEx(context, message, isLong);
				Looper.loop();
			}
		}.start();
	}

	public static void startActivity(Context ctx, Class<?> nextClass,
			boolean isFinish, Bundle bundle) {
		// ctx is cast to Activity below, so a non-Activity context throws ClassCastException after
		// the start.
		Intent intent = new Intent(ctx, nextClass);
		if (bundle != null)
			intent.putExtras(bundle);
		ctx.startActivity(intent);
		if (isFinish)
			((Activity) ctx).finish();
		// 指定切换动画
		((Activity) ctx).overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}

	/**
	 * Uses request code 0 and needs an Activity context for the cast.
	 */
	public static void startActivityForResult(Context ctx, Class<?> nextClass,
			boolean isFinish, Bundle bundle) {
		Intent intent = new Intent(ctx, nextClass);
		if (bundle != null)
			intent.putExtras(bundle);
		((Activity) ctx).startActivityForResult(intent, 0);
		if (isFinish)
			((Activity) ctx).finish();
	}

	/**
	 * 判断是否是调试版本
	 * 
	 * @return
	 */
	public static boolean isDebugVersion() {
		// True when the marker file checked by isDev lists this app's key or IS_PRO_MODE is false.
		// It is evaluated on every call, so each LogD/LogE call reads external storage.
		return isDev() || !IS_PRO_MODE;
	}

	/**
	 * 判断是否是调试版本
	 * 
	 * @return
	 */
	public static boolean isDevVersion() {
		// Reads the static DEBUG field of <package>.BuildConfig by reflection; any failure, such
		// as a missing class, leaves the result false.
		boolean ret = false;
		try {
			String pkgname = getAppPkgName(null);
			Class<?> ownerClass = Class.forName(pkgname + ".BuildConfig");
			Field field = ownerClass.getField("DEBUG");
			Object property = field.get(ownerClass);
			ret = ((Boolean) property).booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 日志输出
	 * 
	 * @param msg
	 */
	public static void LogE(String msg) {
		LogE(TAG, msg);
	}

	/**
	 * 日志输出
	 *
	 * @param msg
	 */
	public static void LogE(String tag, String msg) {
		// Error logs are suppressed in release builds exactly like debug logs.
		if (UserApp.isDebugVersion()) {
			Log.e(tag, msg);
		}
	}

	/**
	 * 日志输出
	 * 
	 * @param msg
	 */
	public static void LogD(String msg) {
		LogD(TAG, msg);
	}

	/**
	 * 日志输出
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void LogD(String tag, String msg) {
		if (isDebugVersion()) {
			Log.d(tag, msg);
		}
	}

	/**
	 * 获取设备id
	 * 
	 * @return
	 */
	public static String getDeviceId(boolean checkDev) {
		// Returns the cached DBT_DEVICEID when non-empty; otherwise it derives a name-based UUID
		// from the Android ID, or from the telephony device id for one fixed Android ID value, and
		// caches the result.
		String devid = curApp().getSharePrefParamValue("DBT_DEVICEID", "");
		if (devid != null && devid.length() > 0)
			return devid;
		String androidId = getAndroidId();
		try {

			// An empty Android ID is thrown so the catch below handles it: with checkDev the
			// process is killed, without it a random UUID is used.
			if (androidId == null || androidId.length() == 0)
				throw new AppRuntimeException("错误：不支持的设备");
			if (!"9774d56d682e549c".equals(androidId)) {
				devid = UUID
						.nameUUIDFromBytes(androidId.getBytes("UTF-8"))
						.toString();
			} else {

				TelephonyManager tm = (TelephonyManager) curApp()
						.getSystemService(TELEPHONY_SERVICE);

				String deviceId = tm.getDeviceId();

				if (deviceId != null && deviceId.length() > 0) {
					devid = UUID.nameUUIDFromBytes(
							deviceId.getBytes("UTF-8")).toString();
				}
			}
		} catch (Exception e) {
			if (isDebugVersion())
				e.printStackTrace();
			if (checkDev) {
				showToast("错误：不支持的设备");
				killProcess();
			} else {
				// Random fallback: the id then stays stable only through the cache written below.
				devid = UUID.randomUUID().toString();
			}
		}
		// Covers the branch where the telephony id was empty; without checkDev, devid stays "" and
		// the next call recomputes because the cache check needs a non-empty value.
		if (checkDev && (devid == null || devid.length() == 0)) {
			showToast("错误：不支持的设备");
			killProcess();
		}
		// Caching here makes later calls return at the early check above.
		curApp().setSharePrefParamValue("DBT_DEVICEID", devid);
		return devid;
	}

	/**
	 * 获取UUID
	 * 
	 * @return
	 */
	public static String getUUID() {
		// A random UUID created once and kept in DBT_UUID; clearing APP_PARAM produces a new one.
		String uuid = curApp().getSharePrefParamValue("DBT_UUID", "");
		if (uuid != null && uuid.length() > 0)
			return uuid;
		uuid = UUID.randomUUID().toString();
		curApp().setSharePrefParamValue("DBT_UUID", uuid);
		return uuid;
	}

	/**
	 * Builds one comma-separated key:value string from the Android ID, Build fields, ABI list,
	 * line number, IMSI and an operator name derived from the IMSI.
	 */
	public static String getPhoneInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) curApp().
				getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = "";
		if (telephonyManager.getLine1Number() != null) {
			phoneNumber = telephonyManager.getLine1Number();
		}

		// 获取运营商
		String spName = "";
		String IMSI = telephonyManager.getSubscriberId();
		if (!TextUtils.isEmpty(IMSI)) {
			// The operator name is set only for these IMSI prefixes; any other or an empty IMSI
			// leaves it "".
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				spName = "China Mobile";
			} else if (IMSI.startsWith("46001")) {
				spName = "China Unicom";
			} else if (IMSI.startsWith("46003")) {
				spName = "China Telecom";
			}
		}

		String androidId = Settings.Secure.getString(curApp().getContentResolver(), Settings.Secure.ANDROID_ID);
		String cpu_abi = "";
		// Before Lollipop the two legacy ABI fields are joined, for example "armeabi-v7a,armeabi";
		// later SUPPORTED_ABIS is joined in order, so ["arm64-v8a","armeabi-v7a"] becomes
		// "arm64-v8a,armeabi-v7a".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			cpu_abi = Build.CPU_ABI + "," + Build.CPU_ABI2;
		} else {
			for (int i = 0; i < Build.SUPPORTED_ABIS.length; ++i) {
				if (i == 0) {
					cpu_abi = Build.SUPPORTED_ABIS[i];
				} else {
					cpu_abi += ("," + Build.SUPPORTED_ABIS[i]);
				}
			}
		}

		// The 24 placeholders match the 24 arguments in order; every one is %s, so the int SDK and
		// long TIME format as plain text.
		return String.format("ANDROID:%s,MANUFACTURER:%s,BRAND:%s,BOARD:%s,MODEL:%s,PRODUCT:%s,DISPLAY:%s," +
						"HARDWARE:%s,CPU_ABI:%s,DEVICE:%s,FINGERPRINT:%s,BOOTLOADER:%s,HOST:%s,RADIO:%s,TAGS:%s," +
						"TIME:%s,TYPE:%s,USER:%s,SDK:%s,RELEASE:%s,INCREMENTAL:%s,PhoneNo:%s,IMSI:%s,SP:%s",
				androidId, Build.MANUFACTURER, Build.BRAND, Build.BOARD, Build.MODEL, Build.PRODUCT, Build.DISPLAY,
				Build.HARDWARE, cpu_abi, Build.DEVICE, Build.FINGERPRINT, Build.BOOTLOADER,Build.HOST,
				Build.getRadioVersion(), Build.TAGS, Build.TIME, Build.TYPE, Build.USER,
				Build.VERSION.SDK_INT, Build.VERSION.RELEASE,Build.VERSION.INCREMENTAL,
                phoneNumber,IMSI,spName);
	}

	/**
	 * A variant of getPhoneInfo without the Android ID, phone number and IMSI, adding the default
	 * locale as LANG.
	 */
	public static String getPhoneInfo2() {
		TelephonyManager telephonyManager = (TelephonyManager) curApp().
				getSystemService(Context.TELEPHONY_SERVICE);

		String spName = "";
		String IMSI = telephonyManager.getSubscriberId();
		if (!TextUtils.isEmpty(IMSI)) {
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				spName = "China Mobile";
			} else if (IMSI.startsWith("46001")) {
				spName = "China Unicom";
			} else if (IMSI.startsWith("46003")) {
				spName = "China Telecom";
			}
		}

		String cpu_abi = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			cpu_abi = Build.CPU_ABI + "," + Build.CPU_ABI2;
		} else {
			for (int i = 0; i < Build.SUPPORTED_ABIS.length; ++i) {
				if (i == 0) {
					cpu_abi = Build.SUPPORTED_ABIS[i];
				} else {
					cpu_abi += ("," + Build.SUPPORTED_ABIS[i]);
				}
			}
		}

		// 22 placeholders for the 22 arguments below; SDK uses %d, so the argument in that
		// position must stay an integer or format throws.
		String devinfo="MANUFACTURER:%s,BRAND:%s,BOARD:%s,MODEL:%s,PRODUCT:%s,DISPLAY:%s," +
						"HARDWARE:%s,CPU_ABI:%s,DEVICE:%s,FINGERPRINT:%s,BOOTLOADER:%s,HOST:%s,RADIO:%s,TAGS:%s," +
						"TIME:%s,TYPE:%s,USER:%s,SDK:%d,RELEASE:%s,INCREMENTAL:%s,SP:%s,LANG:%s";

		return String.format(devinfo,
				Build.MANUFACTURER, Build.BRAND, Build.BOARD, Build.MODEL, Build.PRODUCT, Build.DISPLAY,
				Build.HARDWARE, cpu_abi, Build.DEVICE, Build.FINGERPRINT, Build.BOOTLOADER,Build.HOST,
				Build.getRadioVersion(), Build.TAGS, Build.TIME, Build.TYPE, Build.USER,
				Build.VERSION.SDK_INT, Build.VERSION.RELEASE,Build.VERSION.INCREMENTAL,
				spName,getOsLanguage(null));
	}

	/**
	 * 获取手机号码
	 * @return
	 */
	public static String getPhoneNo(){
		TelephonyManager telephonyManager = (TelephonyManager) curApp().
				getSystemService(Context.TELEPHONY_SERVICE);
		// "" when the line number is unavailable.
		String phoneNumber = "";
		if (telephonyManager.getLine1Number() != null) {
			phoneNumber = telephonyManager.getLine1Number();
		}
		return phoneNumber;
	}

	@Deprecated
	public static String getLocalMacAddress() {
		// Tries wlan0 by running cat and keeping the first line, trimmed; if that yields nothing
		// it reads eth0's address file.
		String Mac = "";
		String line = "";
		try {
			Process process = Runtime.getRuntime()
					.exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			// Ends after the first non-null line or at end of stream.
			for (; null != line;) {
				line = input.readLine();
				if (line != null) {
					Mac = line.trim();// 去空格
					break;
				}
			}
			input.close();
			process.destroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (Mac == null || "".equals(Mac)) {
			try {
				// Keeps the first 17 characters, the length of six two-digit hex octets with five
				// colons; this path upper-cases the address while the wlan0 path does not.
				Mac = loadFileAsString("/sys/class/net/eth0/address")
						.toUpperCase().substring(0, 17);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return Mac;
	}

	public static String getLocalMacAddress(Context ctx) {
		return MacAddress.getMac(ctx);
	}

	/**
	 * Reads in 4096-character chunks until read returns -1; a missing file throws to the caller.
	 */
	private static String loadFileAsString(String fileName) throws Exception {
		FileReader reader = new FileReader(fileName);
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[4096];
		int readLength = reader.read(buffer);
		while (readLength >= 0) {
			builder.append(buffer, 0, readLength);
			readLength = reader.read(buffer);
		}
		reader.close();
		return builder.toString();
	}

	/**
	 * Android ID
	 * 
	 * @return
	 */
	public static String getAndroidId() {
		// Null is turned into "", which getDeviceId treats as an unsupported device.
		String id = Settings.Secure.getString(curApp().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id == null)
			id = "";
		return id;
	}

	/**
	 * 获取cpu序列号
	 * 
	 * @return
	 */
	public static String getCpuId() {
		// Null is turned into "".
		@SuppressWarnings("deprecation")
		String id = Build.SERIAL;
		if (id == null)
			id = "";
		return id;
	}

	/**
	 * 获取手机imei
	 * 
	 * @return
	 */
	public static String getIMEI() {
		TelephonyManager tm = (TelephonyManager) curApp().getSystemService(
				TELEPHONY_SERVICE);
		// Null is turned into "".
		String id = tm.getDeviceId();
		if (id == null)
			id = "";
		return id;
	}

	/**
	 * 获取手机SIM imsi
	 * 
	 * @return
	 */
	public static String getIMSI() {
		TelephonyManager tm = (TelephonyManager) curApp().getSystemService(
				TELEPHONY_SERVICE);
		// Null is turned into "".
		String id = tm.getSubscriberId();
		if (id == null)
			id = "";
		return id;
	}

	/**
	 * 获取与应用安装相关的信息
	 * 
	 * @return
	 */
	public static String getInstallInfo() {
		// Comma-joins the package names of installed packages without FLAG_SYSTEM; if listing
		// fails partway, the names gathered so far are returned.
		String installs = "";
		PackageManager packageManager = null;
		List<PackageInfo> packageInfos = null;
		try {
			packageManager = curApp().getPackageManager();
			packageInfos = packageManager.getInstalledPackages(0);
			for (int i = 0; i < packageInfos.size(); i++) {
				PackageInfo packageInfo = packageInfos.get(i);
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					// 非系统软件
					if (installs.isEmpty())
						installs = packageInfo.packageName;
					else
						installs += ("," + packageInfo.packageName);
				}
			}
		} catch (Exception e) {
			LogD("===============获取应用包信息失败");
		}

		return installs;
	}

	public static boolean isRootSystem() {
		// Looks for an su binary in these five directories; the first one found returns true.
		String[] kSuSearchPaths = {"/system/bin/", "/system/xbin/",
				"/system/sbin/", "/sbin/", "/vendor/bin/"};

		try {
			for (int i = 0; i < kSuSearchPaths.length; i++) {
				File f = new File(kSuSearchPaths[i] + "su");
				if (f != null) {
					boolean fileExists = true;
					try {
						fileExists = f.exists();
					} catch (Exception e) {
						// If exists() throws, the search stops and the method returns false.
						break;
					}
					if (fileExists) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 获取android os版本,int型
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getOsVersion(Context ctx) {
		// ctx is unused; returns the SDK level as text, such as "28".
		return TypeUtil.ObjectToString(Build.VERSION.SDK_INT);
	}

	public static String getOsLanguage(Context ctx) {
		// ctx is unused; Locale.toString gives forms such as "zh_CN" or "en_US".
		return Locale.getDefault().toString();
	}

	public static String getAppLanguage(Context ctx) {
		String language = getOsLanguage(ctx);
		// Only these four exact strings map to Chinese variants; anything else, such as "en_US",
		// gets the default language.
		if ("zh".equals(language) || "zh_CN".equals(language)) {
			language = Constant.zh_CN_LANGUAGE;
		} else if ("zh_TW".equals(language) || "zh_HK".equals(language)) {
			language = Constant.zh_TW_LANGUAGE;
		} else {
			language = Constant.default_LANGUAGE;
		}
		return language;
	}

	/**
	 * 判断在系统启动是否被启动
	 *
	 * @param ctx
	 * @param receiverName
	 * @return
	 */
	public static Boolean canReceiverBootStart(Context ctx, String receiverName) {
		// Checks whether the named receiver handles ACTION_BOOT_COMPLETED.
		return isReceiverEnable(ctx, receiverName,
				Intent.ACTION_BOOT_COMPLETED);
	}

	/**
	 * 检查一个Receiver是否启用
	 *
	 * @param ctx
	 * @param receiverName
	 * @param action
	 * @return
	 */
	public static Boolean isReceiverEnable(Context ctx, String receiverName,
			String action) {
		if (ctx == null)
			ctx = curApp();
		PackageManager packageManager = ctx.getPackageManager();
		Intent intent = new Intent(action, null);
		List<ResolveInfo> appsList = packageManager.queryBroadcastReceivers(
				intent, 0);

		// Compares the full class name of each receiver resolved for the action, so receiverName
		// must be fully qualified.
		for (ResolveInfo info : appsList) {
			if (info.activityInfo != null
					&& TextUtils.equals(info.activityInfo.name, receiverName)) {
				return true;
			}

		}
		return false;
	}


	/**
	 * 获取版本名称
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getVersionName(Context ctx) {
		// Returns "" when the package lookup fails, or whatever versionName the package declares.
		String version = "";
		if (ctx == null)
			ctx = curApp();

		PackageManager packageManager = ctx.getPackageManager();
		try {
			PackageInfo packInfo;

			packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
			version = packInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 获取包名称
	 *
	 * @param ctx
	 * @return
	 */
	public static String getAppPkgName(Context ctx) {
		if (ctx == null)
			ctx = curApp();
	    // Taken from ApplicationInfo; a null ctx falls back to the application instance.
	    return ctx.getApplicationInfo().packageName;
	}

	/**
	 * 获取版本号
	 * 
	 * @param ctx
	 * @return
	 */
	public static int getVersionCode(Context ctx) {
		// -1 is returned when the package lookup fails.
		int version = -1;
		if (ctx == null)
			ctx = curApp();

		PackageManager packageManager = ctx.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					ctx.getPackageName(), 0);
			version = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 获取数据版本
	 * 
	 * @return
	 */
	public static String getDataVersion() {
		return curApp().getString(R.string.data_ver);
	}

	/**
	 * 获取app类型
	 * 
	 * @return
	 */
	public static String getAppType() {
		return curApp().getString(R.string.app_type);
	}

	/**
	 * 获取app 版本类型
	 *
	 * @return
	 */
	public static String getAppVerType() {
		Context context = curApp();
		String s = "";
		try {
			// The meta-data is tried as a String, then as a positive int, then as a positive long;
			// a missing value or missing meta-data ends in "".
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData.getString(VERTYPE_KEY) != null) {
				s = appInfo.metaData.getString(VERTYPE_KEY);
			} else if (appInfo.metaData.getInt(VERTYPE_KEY) > 0) {
				s = String.format("%d", appInfo.metaData.getInt(VERTYPE_KEY));
			} else if (appInfo.metaData.getLong(VERTYPE_KEY) > 0) {
				s = TypeUtil.ObjectToString(appInfo.metaData
						.getLong(VERTYPE_KEY));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public static boolean isFirstStartVer(Context ctx) {
		String curVersion = getVersionName(ctx == null ? curApp() : ctx);
		String lastVersion = curApp().getSharePrefParamValue(Constant.LAST_USE_VERSION_KEY, "");
		// True until setLastVer stores the current name: stored "1.2" with installed "1.3" gives
		// true, and after setLastVer it gives false.
		return !curVersion.equals(lastVersion);
	}

	public static void setLastVer(Context ctx) {
		String curVersion = getVersionName(ctx == null ? curApp() : ctx);
		curApp().setSharePrefParamValue(Constant.LAST_USE_VERSION_KEY, curVersion);
	}

	public boolean isEmulator(Context ctx) {

		try {
			// Checks run in order and stop at the first hit; each hit is reported through
			// BaseActivityHelper with a reason code, and ctx is used only for that report.
			String android_id = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tm.getNetworkOperatorName();// 获取网络运营商
			boolean inEmulator = TextUtils.isEmpty(android_id);
			if (inEmulator) {
				BaseActivityHelper.reportError(ctx, "测试到模拟器了,原因:1");
			} else {
				inEmulator = ("google_sdk".equals(Build.PRODUCT)
						|| "sdk".equals(Build.PRODUCT)
						|| "generic".equals(Build.BOARD)
						|| "goldfish".equals(Build.HARDWARE)
						|| "generic".equals(Build.VERSION.CODENAME)
						|| "sdk".equals(Build.MODEL) || Build.MODEL
							.contains("Android SDK built for x86"));
				if (inEmulator) {
					BaseActivityHelper.reportError(ctx, String.format(
							"测试到模拟器了,原因:2 %s,%s,%s,%s,%s,%s,%s", Build.PRODUCT,
							Build.BOARD, Build.BRAND, Build.DEVICE,
							Build.MODEL, Build.HARDWARE,
							Build.VERSION.CODENAME));
				} else {
					// A connected debugger counts as an emulator only when isDebugVersion is
					// false.
					inEmulator = (Debug.isDebuggerConnected() && !isDebugVersion());
					if (inEmulator) {
						BaseActivityHelper.reportError(ctx, "测试到模拟器了,原因:3");
					} else {

						inEmulator = "Android".equalsIgnoreCase(networkOperator);
						if (inEmulator) {
							BaseActivityHelper.reportError(ctx, "测试到模拟器了,原因:5");
						}
					}
				}
			}
			return inEmulator;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while checking is treated as running in an emulator.
			return true;
		}
	}

	boolean isRunningInEmualtor() {
		Process process = null;
		DataOutputStream os = null;
		try {
			// Runs getprop for the kernel qemu property and returns true only when the first
			// output line parses to 1.
			String cmd = "getprop ro.kernel.qemu";
			process = Runtime.getRuntime().exec(cmd);
			os = new DataOutputStream(process.getOutputStream());
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream(), "GBK"));
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			// An empty output gives readLine null, so Integer.valueOf throws and the catch returns
			// false.
			return Integer.valueOf(in.readLine()).intValue() == 1;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
			}
			LogD("com.droider.checkqemu", "run finally");
		}
	}

	/**
	 * 检查是否安装了
	 *
	 * @param pkgname
	 * @return
	 */
	public static boolean checkInstallPkg(Context ctx, String pkgname) {
		if (ctx == null)
			ctx = curApp();
		// Starts true and becomes false only when the package is not found.
		boolean ret = true;
		PackageManager packageManager = ctx.getPackageManager();
		try {
			packageManager.getPackageInfo(pkgname, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * 打开手机上的应用程序
	 *
	 * @param pkgName
	 *            包名
	 */
	public boolean doOpenApp(String pkgName) {
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			// An uninstalled package shows the no_app string and returns false.
			pi = pm.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			showToast(getString(R.string.no_app));
			e.printStackTrace();
			return false;
		}
		try {
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
			// An empty launcher list throws NoSuchElementException, which the catch below turns
			// into an error toast.
			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String packageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				// NEW_TASK is needed because this starts the activity from the Application context
				// rather than from an Activity.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packageName, className);
				launchIntent.setComponent(cn);
				startActivity(launchIntent);
				return true;
			}
		} catch (Exception e) {
			showToastInThread(this, "启动程序出现错误", false);
			e.printStackTrace();
		}
		return false;
	}

	public void openApp(String pkgName) {
		doOpenApp(pkgName);
	}

	public List<CtUrlParser> getUrlParsers() {
		return urlParsers;
	}

	public Map<String, String> getActParsers() {
		return actParsers;
	}

	public void exitApp() {
		if (mainActivity != null) {
			// MainAct is checked before MainActGroup, and any other main context is finished as a
			// plain Activity; with no main context the process exits at once.
			if (mainActivity instanceof MainAct) {
				((MainAct) mainActivity).finishAct();
			} else if (mainActivity instanceof MainActGroup) {
				((MainActGroup) mainActivity).finishAct();
			} else {
				((Activity) mainActivity).finish();
			}
		} else {
			curApp().doAppExit();
		}
	}

	public void finishApp(){
		// doAppExit already calls System.exit, so the second exit is not reached.
		curApp().doAppExit();
		System.exit(0);
	}

	/**
	 * 杀死当前进程
	 */
	public static void killProcess() {
		// System.exit runs first and ends the process.
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public String getAppKey() {
		ApplicationInfo appInfo;
		String appkey = "";
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// Same lookup order as getAppVerType, but an int key is zero-padded to four digits:
			// meta-data 42 gives "0042"; a missing, zero or negative value gives "".
			if (appInfo.metaData.getString(WELTARIA_KEY) != null) {
				appkey = appInfo.metaData.getString(WELTARIA_KEY);
			} else if (appInfo.metaData.getInt(WELTARIA_KEY) > 0) {
				appkey = String.format("%04d",
						appInfo.metaData.getInt(WELTARIA_KEY));
			} else if (appInfo.metaData.getLong(WELTARIA_KEY) > 0) {
				appkey = TypeUtil.ObjectToString(appInfo.metaData
						.getLong(WELTARIA_KEY));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appkey;
	}

	public String getAppChannel() {
		ApplicationInfo appInfo;
		String s = "";
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// Same lookup order; an int channel is formatted without padding, so 7 gives "7".
			if (appInfo.metaData.getString(CHANNEL_KEY) != null) {
				s = appInfo.metaData.getString(CHANNEL_KEY);
			} else if (appInfo.metaData.getInt(CHANNEL_KEY) > 0) {
				s = String.format("%d", appInfo.metaData.getInt(CHANNEL_KEY));
			} else if (appInfo.metaData.getLong(CHANNEL_KEY) > 0) {
				s = TypeUtil.ObjectToString(appInfo.metaData
						.getLong(CHANNEL_KEY));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public static String getAppChannelStatic() {
		return curApp().getAppChannel();
	}

	public String getAndroidValue(String name) {
		ApplicationInfo appInfo;
		String s = "";
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// Generic form of the meta-data lookup for any key, with "" when the key is missing or
			// not positive.
			if (appInfo.metaData.getString(name) != null) {
				s = appInfo.metaData.getString(name);
			} else if (appInfo.metaData.getInt(name) > 0) {
				s = String.format("%d", appInfo.metaData.getInt(name));
			} else if (appInfo.metaData.getLong(name) > 0) {
				s = TypeUtil.ObjectToString(appInfo.metaData.getLong(name));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public static String getAndroidValueStatic(String name) {
		return curApp().getAndroidValue(name);
	}

	/**
	 * 还原用户信息
	 */
	public void restoreUserInfo() {
		SharedPreferences user_sp = getSharedPreferences("USER_INFO",
				MODE_PRIVATE);
		Map<String, Object> tmp = new HashMap<String, Object>();
		// Every stored value is read as a String, which holds because saveUserInfo writes only
		// strings.
		for (String k : user_sp.getAll().keySet()) {
			String v = user_sp.getString(k, "");
			tmp.put(k, v);
		}
		// Merges over the current map: restored keys overwrite, and keys absent from the file
		// remain.
		userProps.putAll(tmp);
	}

	/**
	 * 还原全局参数
	 */
	public void restoreGParamMap() {
		SharedPreferences gparam_sp = getSharedPreferences("GPARAM_DATA",
				MODE_PRIVATE);
		Map<String, Object> tmp = new HashMap<String, Object>();
		for (String k : gparam_sp.getAll().keySet()) {
			// Read with a null default and merged over existing entries; every value comes back as
			// a String.
			String v = gparam_sp.getString(k, null);
			tmp.put(k, v);
		}
		globalParams.putAll(tmp);
	}

	/**
	 * 清除全局参数
	 */
	public void clearSaveGParamMap() {
		SharedPreferences gparam_sp = getSharedPreferences("GPARAM_DATA",
				MODE_PRIVATE);
		// Empties GPARAM_DATA entirely; USER_INFO is not touched.
		gparam_sp.edit().clear().commit();
	}

	/**
	 * 保存应用信息
	 */
	public void saveAppInfo() {

		// Uses the static check, which asks curApp rather than this instance; nothing is saved
		// once the app is marked exited.
		if (!isAppExited()) {
			saveUserInfo();

			saveGParamMap();
			LogD("保存应用信息了");
		}
	}

	public void restoreAppInfo() {
		// Runs once; a second call does nothing even if the files changed.
		if (!isRestored) {
			restoreUserInfo();
			restoreGParamMap();
			isRestored = true;
			LogD("还原应用信息了");
		}

	}

	public void clearSaveAppInfo() {
		clearSaveGParamMap();
	}

	public void findPassword(Context ctx) {
		// Uses the online config hint when non-empty, otherwise the bundled findpwd_hint string.
		String findpwd_hint = BaseActivityHelper.getOnlineConfigParams(ctx,
				FINDPWD_HINT_PARAM);
		if (findpwd_hint == null || findpwd_hint.length() == 0)
			findpwd_hint = ctx.getString(R.string.findpwd_hint);
		showMessage(ctx, "提示", findpwd_hint);
	}

	public boolean isRestored() {
		return isRestored;
	}

	public boolean isGameApp() {
		return isGameApp;
	}

	/**
	 * 获取设备型号
	 *
	 * @return
	 */
	public static String getMode() {
		// For example "MANUFACTURER,PRODUCT,BRAND,MODEL" joined with commas in that order.
		return String.format("%s,%s,%s,%s", Build.MANUFACTURER, Build.PRODUCT,
				Build.BRAND, Build.MODEL);
	}

	/**
	 * 获取android os版本,字符型 "版本号，版本名"
	 *
	 * @return
	 */
	public static String getOsVersion() {
		// SDK level then release name, for example "28,9".
		return String.format("%s,%s", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
	}

	/**
	 * MD5 of the first signing certificate as 32 lowercase hex characters; "" when the package is
	 * not found, and null if digest fails.
	 */
	public static String getAppSecret(Context ctx) {
		String backString = "";
		PackageManager pm = ctx.getPackageManager();
		String packname = getAppPkgName(ctx);
		try {
			PackageInfo mPackageInfo = pm.getPackageInfo(packname,
					PackageManager.GET_SIGNATURES);

			byte[] arrayOfByte = mPackageInfo.signatures[0].toByteArray();

			backString = digest(arrayOfByte);

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return backString;
	}

	private static String digest(byte[] strTemp) {
		try {
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);

			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			// Each of the 16 digest bytes becomes two characters, high nibble first; for byte 0xA7
			// (-89), sign extension is masked off by & 0xf, giving 'a' then '7'.
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			// Any digest failure returns null rather than throwing.
			return null;
		}
	}

	/**
	 * Returns true when ProductionApp.txt in the public Downloads directory has a line that,
	 * trimmed, equals this app's key; a missing or unreadable file, or any exception, gives false.
	 */
	private static boolean isDev() {
		boolean res = false;
		// 创建文件对象
		File file = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"ProductionApp.txt");
		if (file.exists()) {
			try {
				// 打开文件
				BufferedReader bufReader = new BufferedReader(
						new InputStreamReader(new FileInputStream(file), "UTF-8"));
				// Needs curApp here; an exception is caught below and leaves res false.
				String appKey = UserApp.curApp().getAppKey();
				String temp;
				while ((temp = bufReader.readLine()) != null) {
					if (appKey.equals(temp.trim())) {
						res = true;
						break;
					}
				}
				// 关闭
				bufReader.close();
			} catch (Exception e) {
				// file not found or ioexception;
			}
		}
		return res;
	}
}
