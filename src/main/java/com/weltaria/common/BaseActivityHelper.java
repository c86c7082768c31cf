/*
 * Shared helper for the app's screens: an instance per screen holds its title bar views, and
 * static methods cover navigation by intent action, market pages, sharing, mail, an exit dialog,
 * immersive mode and local records. Many calls end in onEvent, which appends a tab-separated line
 * to the event file, while failures go to reportError; both write through the synchronized
 * appendRecord. Online parameters are downloaded on a worker thread by loadOnlineConfig, which
 * replaces the saved set only after a complete, successful parse, and are read back through
 * getOnlineConfigParams, which gives an empty string for anything missing.
 */
package com.weltaria.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.weltaria.common.helpers.ShareHelpers;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.feedback.FeedbackAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 界面公共帮助类<br>
 * 实例：每个界面一个，init 时查找标题栏（title_view、right_text、right_layout）<br>
 * 静态：界面跳转、评论、分享、反馈、在线参数、事件与错误记录等
 * <p>
 * 事件与错误记录在应用的 files 目录下：{@link #EVENT_LOG_FILE}（每行：时间、事件、值）、
 * {@link #ERROR_LOG_FILE}（每条：时间一行，错误内容，空行分隔），同时输出到 logcat（TAG 同名）。
 * 在线参数：manifest meta-data {@link #ONLINE_CONFIG_URL_KEY} 指向的平面 JSON 对象，
 * 保存在 SharedPreferences {@link #ONLINE_CONFIG_PREFS}。
 */
public class BaseActivityHelper {
	static final String TAG = "BaseActivityHelper";

	/** manifest 中在线参数地址的 meta-data 名称 */
	public static final String ONLINE_CONFIG_URL_KEY = "ONLINE_CONFIG_URL";
	/** 保存在线参数的 SharedPreferences 名称 */
	public static final String ONLINE_CONFIG_PREFS = "ONLINE_CONFIG";
	/** 事件记录文件（files 目录下） */
	public static final String EVENT_LOG_FILE = "app_events.log";
	/** 错误记录文件（files 目录下） */
	public static final String ERROR_LOG_FILE = "app_errors.log";

	/**
	 * Only adds a logcat debug line per event; events go to the file either way.
	 */
	private static boolean debugMode = false;
	/**
	 * On by default, so every onResume and onPause records page_start and page_end with the
	 * activity's class name.
	 */
	private static boolean activityDurationTrack = true;

	/**
	 * Set by init; each title bar field stays null when the layout lacks that view or, for the
	 * text fields, when it is not a TextView.
	 */
	public Activity theAct = null;
	public TextView title_view = null;
	public TextView right_text = null;
	public View right_layout = null;

	/**
	 * 初始化：记录界面，查找标题栏控件（界面没有标题栏时为 null）
	 */
	public void init(Activity act) {
		theAct = act;
		// findViewById searches the activity's current layout, so init must run after
		// setContentView.
		View v = act.findViewById(R.id.title_view);
		if (v instanceof TextView)
			title_view = (TextView) v;
		v = act.findViewById(R.id.right_text);
		if (v instanceof TextView)
			right_text = (TextView) v;
		right_layout = act.findViewById(R.id.right_layout);
	}

	// ---------------------------------------------------------------- 界面跳转

	private static boolean startAction(Context ctx, String action) {
		Intent it = new Intent();
		it.setAction(action);
		// The package name is added as a category, so only activities whose intent filter also
		// declares that category match the action.
		it.addCategory(ctx.getPackageName());
		// Starting from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK; the intent
		// builders below follow the same rule.
		if (!(ctx instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(it);
			return true;
		} catch (ActivityNotFoundException e) {
			reportError(ctx, "界面未声明: " + action);
			return false;
		}
	}

	public static void showMain(Context ctx) {
		startAction(ctx, Constant.MAIN_ACTION);
	}

	public static void showGuide(Context ctx) {
		startAction(ctx, Constant.GUIDE_ACTION);
	}

	public static void showHelp(Context ctx) {
		startAction(ctx, Constant.HELP_ACTION);
	}

	public static void showPoliy(Context ctx) {
		startAction(ctx, Constant.POLICY_ACTION);
	}

	public static void showPreferences(Context ctx) {
		startAction(ctx, Constant.SETTING_ACTION);
	}

	public static void showFeedback(Context ctx) {
		FeedbackAPI.showFeedback(ctx);
	}

	// ---------------------------------------------------------------- 应用市场

	/**
	 * 应用市场详情页的 intent
	 * 
	 * @param appID
	 *            应用包名，空时为本应用
	 * @param marketPkg
	 *            指定打开的市场应用包名，空时由系统选择
	 */
	private static Intent getMarketIntent(Context ctx, String appID, String marketPkg) {
		// A null or empty appID falls back to this package; showComment and showCommentForResult
		// pass null to open the app's own page.
		if (appID == null || appID.length() == 0)
			appID = ctx.getPackageName();
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appID));
		// With a package set, only that market app can handle the intent; otherwise the system
		// picks any market handler.
		if (marketPkg != null && marketPkg.length() > 0)
			it.setPackage(marketPkg);
		if (!(ctx instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return it;
	}

	/**
	 * 渠道对应的市场应用（Constant.PUB_CHANNEL_TAGS -> PUB_CHANNEL_APPS），已安装才返回，否则 null
	 */
	private static String getChannelMarket(Context ctx) {
		UserApp app = UserApp.curApp();
		String channel = app == null ? "" : app.getAppChannel();
		// The tag and package arrays are parallel and matched case-insensitively; the loop stops
		// at the first matching tag even when its market is not installed, returning null so the
		// system chooses.
		for (int i = 0; i < Constant.PUB_CHANNEL_TAGS.length; i++) {
			if (Constant.PUB_CHANNEL_TAGS[i].equalsIgnoreCase(channel)) {
				if (UserApp.checkInstallPkg(ctx, Constant.PUB_CHANNEL_APPS[i]))
					return Constant.PUB_CHANNEL_APPS[i];
				break;
			}
		}
		return null;
	}

	/**
	 * 打开应用市场的详情页，没有可用的市场时抛出 ActivityNotFoundException
	 * 
	 * @param appID
	 *            应用包名，空时为本应用
	 * @param marketPkg
	 *            指定打开的市场应用包名，空时由系统选择
	 */
	public static void gotoMaket(Context ctx, String appID, String marketPkg) {
		// ActivityNotFoundException reaches the caller; showComment catches it and shows a toast.
		ctx.startActivity(getMarketIntent(ctx, appID, marketPkg));
	}

	/**
	 * 打开本应用在市场的页面（评论），返回是否打开
	 */
	public static boolean showComment(Context ctx) {
		try {
			gotoMaket(ctx, null, getChannelMarket(ctx));
			// The event is recorded only after the market page has opened.
			onEvent(ctx, "comment", "show");
			return true;
		} catch (ActivityNotFoundException e) {
			UserApp.showToast(ctx, ctx.getString(R.string.no_market_hint));
			return false;
		}
	}

	/**
	 * 打开本应用在市场的页面（评论），结果以 Constant.COMMENT_RQCODE 回到 act，返回是否打开
	 */
	public static boolean showCommentForResult(Activity act) {
		try {
			// Same intent as showComment, but the market's result comes back to act under
			// Constant.COMMENT_RQCODE.
			act.startActivityForResult(getMarketIntent(act, null, getChannelMarket(act)),
					Constant.COMMENT_RQCODE);
			onEvent(act, "comment", "show");
			return true;
		} catch (ActivityNotFoundException e) {
			UserApp.showToast(act, act.getString(R.string.no_market_hint));
			return false;
		}
	}

	// ---------------------------------------------------------------- 分享、邮件

	/**
	 * 分享应用：应用名与下载地址（在线参数 ShareUrl 优先），附应用展示图（files/app_show.png）
	 */
	public static void shareApp(Context ctx) {
		// The online ShareUrl wins; an unset value reads as an empty string, which selects the
		// bundled download_url.
		String url = getOnlineConfigParams(ctx, "ShareUrl");
		if (url.length() == 0)
			url = ctx.getString(R.string.download_url);
		String text = ctx.getString(R.string.app_name) + " " + url;
		// The show image from the files directory is attached only if it already exists; otherwise
		// a null Uri is passed.
		File img = new File(ctx.getFilesDir(), Constant.APP_SHOW_FILENAME);
		new ShareHelpers().shareContent(ctx, text, img.exists() ? Uri.fromFile(img) : null);
	}

	/**
	 * 系统分享文字
	 */
	public static void shareAppBySys(Context ctx, String title, String subject, String text) {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, text);
		startChooser(ctx, it, title);
	}

	/**
	 * 系统分享图片（文件不存在时只分享文字）
	 */
	public static void shareImageBySys(Context ctx, String title, String subject, String text, String filepath) {
		Intent it = new Intent(Intent.ACTION_SEND);
		// A null path or missing file falls back to a text-only share with the text/plain type.
		File f = filepath == null ? null : new File(filepath);
		if (f != null && f.exists()) {
			it.setType("image/*");
			it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		} else {
			it.setType("text/plain");
		}
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, text);
		startChooser(ctx, it, title);
	}

	private static void startChooser(Context ctx, Intent it, String title) {
		Intent chooser = Intent.createChooser(it, title);
		if (!(ctx instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(chooser);
	}

	/**
	 * 给 email 写邮件
	 */
	public static void sendEmail(Context ctx, String email) {
		Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		// The subject is the app name, " v", and the version name.
		it.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name) + " v" + UserApp.getVersionName(ctx));
		if (!(ctx instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Without a mail app the user gets a toast instead of an exception.
		try {
			ctx.startActivity(it);
		} catch (ActivityNotFoundException e) {
			UserApp.showToast(ctx, ctx.getString(R.string.no_app));
		}
	}

	// ---------------------------------------------------------------- 界面

	/**
	 * 确认后退出应用
	 */
	public static void showExitDialg(final Activity act) {
		new AlertDialog.Builder(act).setTitle(R.string.app_name).setMessage("确定要退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The exit event is recorded before exitApp runs, so it is written while
						// the app is still alive.
						onEvent(act, "app_exit", "dialog");
						UserApp.curApp().exitApp();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 隐藏虚拟导航栏（沉浸模式）
	 */
	public static void hideVirtualNavigation(Activity act) {
		// The immersive sticky flags exist only from KitKat; older systems keep their navigation
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	public static int getScreenWidth(Context ctx) {
		return CommonUtil.getScreenWidth(ctx);
	}

	public static int getScreenHeight(Context ctx) {
		return CommonUtil.getScreenHeight(ctx);
	}

	/**
	 * 读取 assets 中的图片，失败返回 null
	 */
	public static Drawable getAssetImage(Context ctx, String file) {
		try {
			InputStream is = ctx.getAssets().open(file);
			// decodeStream gives null for data that is not an image, which becomes a null return;
			// open failures are logged and also return null.
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp == null ? null : new BitmapDrawable(ctx.getResources(), bmp);
		} catch (Exception e) {
			UserApp.LogE(TAG, "asset image: " + file + " " + e);
			return null;
		}
	}

	// ---------------------------------------------------------------- 应用启动

	/**
	 * 网络版应用：初始化服务器地址
	 */
	public static void initServerURL(Context ctx) {
		// Only an application that is a NetUserApp gets its server address set up; other contexts
		// are ignored.
		if (ctx instanceof NetUserApp)
			((NetUserApp) ctx).initServerAddr();
	}

	/**
	 * 在线程中执行激活数据回传
	 */
	public static void uploadDownAndOpenInThread() {
		// onActivate runs on a new thread so the caller does not wait; the thread is not returned,
		// so callers cannot join it.
		new Thread() {
			@Override
			public void run() {
				UserAppHelperTemplate.getInstance().onActivate();
			}
		}.start();
	}

	public static void onResume(Activity act) {
		// The template hook runs first, then the page event when duration tracking is on.
		UserAppHelperTemplate.getInstance().onResume(act);
		if (activityDurationTrack)
			onEvent(act, "page_start", act.getClass().getName());
	}

	public static void onPause(Activity act) {
		UserAppHelperTemplate.getInstance().onPause(act);
		if (activityDurationTrack)
			onEvent(act, "page_end", act.getClass().getName());
	}

	/**
	 * 是否记录界面的进入/离开（page_start/page_end 事件）
	 */
	public static void openActivityDurationTrack(boolean open) {
		activityDurationTrack = open;
	}

	/**
	 * 调试模式：事件同时输出调试日志
	 */
	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * These start-up hooks each only record an event carrying the version name, package name or
	 * activity class.
	 */
	public static void syncFeedback(Context ctx) {
		onEvent(ctx, "feedback_sync", UserApp.getVersionName(ctx));
	}

	public static void startPushServices(Context ctx) {
		onEvent(ctx, "push_start", UserApp.getAppPkgName(ctx));
	}

	public static void initBuglyStatic(Context ctx) {
		onEvent(ctx, "app_init", UserApp.getVersionName(ctx));
	}

	public static void initGameStatic(Activity act) {
		onEvent(act, "game_init", act.getClass().getName());
	}

	public static void onKillProcess(Context ctx) {
		onEvent(ctx, "app_kill", UserApp.getAppPkgName(ctx));
	}

	// ---------------------------------------------------------------- 事件与错误记录

	/**
	 * 记录事件：files/app_events.log 一行（时间、事件、值）
	 */
	public static void onEvent(Context ctx, String eventId, String value) {
		if (debugMode)
			Log.d(TAG, "event " + eventId + "=" + value);
		// Fields are tab-separated and each record ends in a newline; for example showComment
		// writes the time, comment and show.
		appendRecord(ctx, EVENT_LOG_FILE, now() + "\t" + eventId + "\t" + value + "\n");
	}

	/**
	 * 记录错误：files/app_errors.log 一条（时间一行，内容，空行）
	 */
	public static void reportError(Context ctx, String err) {
		Log.e(TAG, "error " + err);
		// Each error is a time line, the text, then a blank line, so multi-line stack traces stay
		// grouped.
		appendRecord(ctx, ERROR_LOG_FILE, now() + "\n" + err + "\n\n");
	}

	private static String now() {
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
		// across recording threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Synchronized on the class, so appends from several threads never interleave; a null ctx
	 * falls back to the current app, and with neither nothing is recorded. Write errors are only
	 * logged.
	 */
	private static synchronized void appendRecord(Context ctx, String fileName, String text) {
		if (ctx == null)
			ctx = UserApp.curApp();
		if (ctx == null)
			return;
		try {
			File f = new File(ctx.getFilesDir(), fileName);
			// Append mode keeps earlier records in the file.
			FileOutputStream fos = new FileOutputStream(f, true);
			fos.write(text.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			Log.e(TAG, "record: " + e);
		}
	}

	// ---------------------------------------------------------------- 在线参数

	/**
	 * 在线程中从 manifest meta-data ONLINE_CONFIG_URL 的地址读取在线参数（平面 JSON 对象），
	 * 替换保存的参数；读取失败时保留原有参数。返回该线程（需要等待结果时 join）
	 */
	public static Thread updateOnlineConfig(Context ctx) {
		// The application context keeps the worker thread from holding an activity; ctx itself is
		// used when getApplicationContext returns null.
		final Context app = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
		Thread t = new Thread() {
			@Override
			public void run() {
				loadOnlineConfig(app);
			}
		};
		t.start();
		return t;
	}

	/**
	 * 读取在线参数，返回是否读取成功
	 */
	public static boolean loadOnlineConfig(Context ctx) {
		// Missing meta-data or a failed lookup leaves url empty, and the method returns false
		// without touching the network.
		String url = "";
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.getString(ONLINE_CONFIG_URL_KEY) != null)
				url = ai.metaData.getString(ONLINE_CONFIG_URL_KEY);
		} catch (Exception e) {
			UserApp.LogE(TAG, "online config url: " + e);
		}
		if (url.length() == 0)
			return false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each time out after 10 seconds, so a stalled server ends in an
			// exception on this worker thread.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any non-200 status becomes an exception and takes the same failure path as a network
			// error, keeping the saved parameters.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			// Parsing happens before the editor opens, so malformed JSON throws before anything
			// stored is touched.
			JSONObject json = new JSONObject(bos.toString("UTF-8"));
			SharedPreferences.Editor ed = ctx.getSharedPreferences(ONLINE_CONFIG_PREFS, Context.MODE_PRIVATE)
					.edit().clear();
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String k = it.next();
				ed.putString(k, json.optString(k, ""));
			}
			// commit writes synchronously, which is acceptable on this worker thread and means the
			// new set is saved by the time true is returned.
			ed.commit();
			UserApp.LogD(TAG, "online config: " + json.length() + " params");
			return true;
		} catch (Exception e) {
			UserApp.LogE(TAG, "online config " + url + ": " + e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 在线参数值，没有时为 ""
	 */
	public static String getOnlineConfigParams(Context ctx, String key) {
		// A null ctx falls back to the current app; with no app or a null key the result is an
		// empty string.
		if (ctx == null)
			ctx = UserApp.curApp();
		if (ctx == null || key == null)
			return "";
		return ctx.getSharedPreferences(ONLINE_CONFIG_PREFS, Context.MODE_PRIVATE).getString(key, "");
	}

	public static String getOnlineConfigParams(String key) {
		return getOnlineConfigParams(null, key);
	}
}
