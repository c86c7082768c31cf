/*
 * Checks when AppUpdateHelper decides there is no update, and what a forced check reports when the
 * online parameters fail to load. The tests steer the decision by writing the online-config
 * preferences directly, then watch for toasts, started services and started activities. The second
 * test also redirects the config URL in the manifest metadata to a path on the local test server
 * that does not load.
 */
package com.weltaria.common.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.weltaria.app.HostDobestApp;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The update decision when nothing is newer, and a manual check whose parameters could not be loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostDobestApp.class)
public class AppUpdateHelperTest {

	/**
	 * Writes the same preferences file that BaseActivityHelper.getOnlineConfigParams reads; commit
	 * writes synchronously, so the next check sees the values at once.
	 */
	private static void online(Context ctx, String ver, String url) {
		ctx.getSharedPreferences(BaseActivityHelper.ONLINE_CONFIG_PREFS, Context.MODE_PRIVATE).edit()
				.putString(AppUpdateHelper.KEY_VERSION_CODE, ver).putString(AppUpdateHelper.KEY_APK_URL, url)
				.putString(AppUpdateHelper.KEY_INFO, "fixes").commit();
	}

	@Test
	public void upToDateOrNoApkUrlMeansNoUpdate() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// A key that was never stored reads back as the empty string, not null; this is the
		// "nothing online" case.
		assertEquals("", BaseActivityHelper.getOnlineConfigParams(act, AppUpdateHelper.KEY_VERSION_CODE));
		AppUpdateHelper.doCheckUpdate(act, false); // nothing online
		assertNull(ShadowToast.getTextOfLatestToast());
		// Version "1" matches the app's own version, so with true at the next line the up-to-date
		// toast is expected.
		online(act, "1", "http://127.0.0.1:18080/download/weltaria.apk"); // the app's own version
		AppUpdateHelper.doCheckUpdate(act, true);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		// A newer version "2" with an empty APK URL must start neither a download service nor an
		// activity.
		online(act, "2", "");
		AppUpdateHelper.doCheckUpdate(act, false);
		assertNull(shadowOf(act.getApplication()).getNextStartedService());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void manualCheckSaysWhenTheParametersCouldNotBeLoaded() throws Exception {
		StubServer.ensureStarted();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// These stored values alone would mean up to date, so the error toast at the end can only
		// come from the failed load.
		online(act, "1", "http://127.0.0.1:18080/download/weltaria.apk"); // an earlier load: up to date
		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).applicationInfo.metaData
				.putString(BaseActivityHelper.ONLINE_CONFIG_URL_KEY, "http://127.0.0.1:18080/missing.json");
		// The check runs asynchronously; the loop polls up to 100 times at 50 ms (about 5 s),
		// idling the main looper so a posted toast can show.
		AppUpdateHelper.checkUpdate(act, true, 2);
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(act.getString(R.string.load_data_error), ShadowToast.getTextOfLatestToast());
	}
}
