/*
 * Decides from the saved online config whether a newer APK exists, then either starts its download
 * or opens the install dialog. Automatic checks use the saved values directly. Manual checks first
 * reload the config on a worker thread, then continue on the main thread. A finished download is
 * found by the versioned file name from getApkFile, so a later check goes straight to installing
 * it.
 */
package com.weltaria.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.act.UpdateDialogAct;
import com.weltaria.common.net.DownloadService;
import com.weltaria.common.utils.TypeUtil;

import java.io.File;

/**
 * 应用版本更新<br>
 * 在线参数（BaseActivityHelper.getOnlineConfigParams）：
 * <ul>
 * <li>{@value #KEY_VERSION_CODE}：最新版本号（versionCode，整数），大于本应用的版本号时更新</li>
 * <li>{@value #KEY_APK_URL}：最新版本 APK 的下载地址，空时不更新</li>
 * <li>{@value #KEY_INFO}：更新说明，显示在更新对话框中</li>
 * </ul>
 * 有新版本时：APK 未下载则启动 DownloadService 下载到本地（extras url、localPath），
 * 已下载则打开 UpdateDialogAct（extras updateInfo、verCode、appUrl=本地 APK 路径）安装。
 */
public class AppUpdateHelper {
	public static final String KEY_VERSION_CODE = "update_version_code";
	public static final String KEY_APK_URL = "update_apk_url";
	public static final String KEY_INFO = "update_info";

	/**
	 * 检查更新
	 * 
	 * @param ctx
	 * @param manual
	 *            用户手动检查：先刷新在线参数（失败时提示数据加载失败），并提示检查结果
	 * @param type
	 *            检查的来源（2 菜单/关于，3 启动），记入 update_check 事件
	 */
	public static void checkUpdate(final Context ctx, final boolean manual, final int type) {
		BaseActivityHelper.onEvent(ctx, "update_check", (manual ? "manual_" : "auto_") + type);
		if (!manual) {
			doCheckUpdate(ctx, false);
			return;
		}
		// Bound to the main looper, so the toast and the activity start run on the UI thread after
		// the blocking config load.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final boolean loaded = BaseActivityHelper.loadOnlineConfig(ctx);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A finishing activity gets neither a toast nor a dialog.
						if (ctx instanceof Activity && ((Activity) ctx).isFinishing())
							return;
						if (loaded)
							doCheckUpdate(ctx, true);
						else
							UserApp.showToast(ctx, ctx.getString(R.string.load_data_error));
					}
				});
			}
		}.start();
	}

	/**
	 * 按保存的在线参数决定：无更新（手动时提示）、下载、或打开安装对话框
	 */
	static void doCheckUpdate(Context ctx, boolean manual) {
		// A missing version falls back to 0, which is not newer than any installed version of 1 or
		// more.
		int onlineVer = TypeUtil.ObjectToIntDef(BaseActivityHelper.getOnlineConfigParams(ctx, KEY_VERSION_CODE), 0);
		String apkUrl = BaseActivityHelper.getOnlineConfigParams(ctx, KEY_APK_URL);
		if (onlineVer <= UserApp.getVersionCode(ctx) || apkUrl.length() == 0) {
			if (manual)
				UserApp.showToast(ctx, "已是最新版本");
			return;
		}
		File apk = getApkFile(ctx, onlineVer);
		// An empty file counts as not downloaded and is fetched again.
		if (apk.isFile() && apk.length() > 0) {
			Intent it = new Intent(ctx, UpdateDialogAct.class);
			it.putExtra("updateInfo", BaseActivityHelper.getOnlineConfigParams(ctx, KEY_INFO));
			it.putExtra("verCode", onlineVer);
			it.putExtra("appUrl", apk.getAbsolutePath());
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(ctx instanceof Activity))
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
		} else {
			Intent it = new Intent(ctx, DownloadService.class);
			it.putExtra("url", apkUrl);
			it.putExtra("localPath", apk.getAbsolutePath());
			ctx.startService(it);
			// Automatic checks download silently; the install dialog appears on a later check,
			// once the file exists.
			if (manual)
				UserApp.showToast(ctx, "发现新版本，正在下载");
		}
	}

	/**
	 * 版本 verCode 的 APK 本地保存路径
	 */
	static File getApkFile(Context ctx, int verCode) {
		File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Falls back to internal storage when external storage is unavailable. Example: package p
		// and version 12 give p_12.apk.
		if (dir == null)
			dir = new File(ctx.getFilesDir(), "download");
		return new File(dir, UserApp.getAppPkgName(ctx) + "_" + verCode + ".apk");
	}
}
