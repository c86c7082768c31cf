package com.weltaria.common.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.weltaria.app.HostDobestApp;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.act.UpdateDialogAct;
import com.weltaria.common.net.DownloadService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The update decision: up to date, download, or offer the downloaded APK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostDobestApp.class)
public class AppUpdateHelperTest {

	private static void online(Context ctx, String ver, String url) {
		ctx.getSharedPreferences(BaseActivityHelper.ONLINE_CONFIG_PREFS, Context.MODE_PRIVATE).edit()
				.putString(AppUpdateHelper.KEY_VERSION_CODE, ver).putString(AppUpdateHelper.KEY_APK_URL, url)
				.putString(AppUpdateHelper.KEY_INFO, "fixes").commit();
	}

	@Test
	public void upToDateOrNoApkUrlMeansNoUpdate() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		AppUpdateHelper.doCheckUpdate(act, false); // nothing online
		assertNull(ShadowToast.getTextOfLatestToast());
		online(act, "1", "http://127.0.0.1:18080/download/weltaria.apk"); // the app's own version
		AppUpdateHelper.doCheckUpdate(act, true);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		online(act, "2", "");
		AppUpdateHelper.doCheckUpdate(act, false);
		assertNull(shadowOf(act.getApplication()).getNextStartedService());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void newerVersionDownloadsOnceThenOffersTheLocalApk() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		online(act, "3", "http://127.0.0.1:18080/download/weltaria.apk");
		AppUpdateHelper.doCheckUpdate(act, true);
		Intent svc = shadowOf(act.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), svc.getComponent().getClassName());
		File apk = new File(svc.getStringExtra("localPath"));
		assertTrue(apk.getName(), apk.getName().endsWith("_3.apk"));
		assertEquals("发现新版本，正在下载", ShadowToast.getTextOfLatestToast());

		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(new byte[] { 'P', 'K' });
		}
		AppUpdateHelper.doCheckUpdate(act, false);
		Intent dlg = shadowOf(act).getNextStartedActivity();
		assertEquals(UpdateDialogAct.class.getName(), dlg.getComponent().getClassName());
		assertEquals(3, dlg.getIntExtra("verCode", 0));
		assertEquals("fixes", dlg.getStringExtra("updateInfo"));
		assertEquals(apk.getAbsolutePath(), dlg.getStringExtra("appUrl"));
		assertNull(shadowOf(act.getApplication()).getNextStartedService());
	}
}
