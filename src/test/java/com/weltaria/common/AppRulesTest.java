/*
 * Robolectric tests for the rate-the-app dialog counters kept in shared preferences, and for the
 * uncaught-exception handler. Each rating test starts main screens with bCheckAppStart set, then
 * reads or seeds the reputation_* and done_comment preferences. A show is detected by comparing
 * the latest dialog before and after the start. The handler test installs a recording default
 * handler, lets AppExceptionHandler wrap it, and checks both the handoff and the error log file.
 */
package com.weltaria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import org.robolectric.RuntimeEnvironment;

import com.weltaria.app.HostDobestApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Rules the app screens rest on: rate dialog counting, error records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostDobestApp.class)
public class AppRulesTest {

	/** An app's main screen that asks for a rating (bCheckAppStart). */
	public static class RateMainAct extends MainAct {
		/**
		 * Set in the constructor so the flag is already true when setup runs onCreate.
		 */
		public RateMainAct() {
			bCheckAppStart = true;
		}
	}

	public static class RateMainActFragment extends MainActFragment {
		public RateMainActFragment() {
			bCheckAppStart = true;
		}
	}

	private static String pref(String key) {
		return UserApp.curApp().getSharePrefParamValue(key, "");
	}

	/**
	 * A dialog counts as shown only if it is new since before the start and still showing, so an
	 * earlier dialog is not mistaken for this start's.
	 */
	private static boolean rateDialogShownOnStart(Class<? extends Activity> c) {
		Dialog before = ShadowDialog.getLatestDialog();
		Robolectric.buildActivity(c).setup();
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d != before && d.isShowing();
	}

	@Test
	public void rateDialogShowsOnThirdStartAtMostOnceADay() {
		// Trace: the request count goes to 1, then 2, on the first two starts. The third start
		// shows the dialog, resets the count to 0 and stores the show time.
		assertFalse(rateDialogShownOnStart(RateMainAct.class));
		assertFalse(rateDialogShownOnStart(RateMainAct.class));
		assertEquals("2", pref("reputation_req_times"));
		assertTrue(rateDialogShownOnStart(RateMainAct.class));
		assertEquals("0", pref("reputation_req_times"));
		assertTrue(System.currentTimeMillis() - Long.parseLong(pref("reputation_time")) < 60000);

		// Seeding the count at 2 makes the next start the third; the day rule then blocks it, and
		// the count moves on to 3.
		UserApp.curApp().setSharePrefParamValue("reputation_req_times", "2");
		assertFalse(rateDialogShownOnStart(RateMainAct.class)); // shown less than a day ago
		assertEquals("3", pref("reputation_req_times"));
		// Moving the show time 25 hours back clears the day rule.
		UserApp.curApp().setSharePrefParamValue("reputation_time", "" + (System.currentTimeMillis() - 25 * 3600 * 1000L));
		assertTrue(rateDialogShownOnStart(RateMainAct.class));
		assertEquals("2", pref("reputation_times")); // each show counts towards the limit
	}

	@Test
	public void rateYesOpensMarketForResultAndMarksTheRating() {
		// A count of 2 makes this first start show the dialog.
		UserApp.setSharePrefParamValue(RuntimeEnvironment.getApplication(), "reputation_req_times", "2");
		RateMainActFragment act = Robolectric.buildActivity(RateMainActFragment.class).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_reputation_yes).performClick();
		assertFalse(d.isShowing());
		org.robolectric.shadows.ShadowActivity.IntentForResult market = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(Constant.COMMENT_RQCODE, market.requestCode);
		assertEquals("market://details?id=" + act.getPackageName(), market.intent.getDataString());

		// Even a canceled market result marks done_comment, so the reminder ends whatever the user
		// did in the store.
		shadowOf(act).receiveResult(market.intent, Activity.RESULT_CANCELED, null);
		assertEquals("1", pref("done_comment"));
		UserApp.curApp().setSharePrefParamValue("reputation_req_times", "2");
		UserApp.curApp().setSharePrefParamValue("reputation_time", "0");
		assertFalse(rateDialogShownOnStart(RateMainActFragment.class)); // rated: not asked again
	}

	@Test
	public void appCompatMainAsksForRatingThreeTimesAtMost() {
		for (int i = 0; i < 4; i++) {
			// Count 2 and time 0 make every start eligible by both count and day, so only the show
			// limit can stop the fourth.
			UserApp.curApp().setSharePrefParamValue("reputation_req_times", "2");
			UserApp.curApp().setSharePrefParamValue("reputation_time", "0");
			// The flag is set on the controller's instance before setup, since this class has no
			// subclass that sets it in a constructor.
			org.robolectric.android.controller.ActivityController<MainActAppCompat> c = Robolectric.buildActivity(MainActAppCompat.class);
			c.get().bCheckAppStart = true;
			Dialog before = ShadowDialog.getLatestDialog();
			c.setup();
			assertEquals(i < 3, ShadowDialog.getLatestDialog() != before); // a day apart: shown 3 times, then no more
		}
	}

	@Test
	public void uncaughtErrorsAreRecordedThenHandedOn() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		Application app = RuntimeEnvironment.getApplication();
		try {
			// Installed before init so the test can check that errors are passed on to it.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
			AppExceptionHandler.getInstance().init(app);
			RuntimeException boom = new RuntimeException("boom in worker");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, handedOn[0]);
			String log = new String(Files.readAllBytes(
					new File(app.getFilesDir(), BaseActivityHelper.ERROR_LOG_FILE).toPath()), "UTF-8");
			assertTrue(log, log.contains("java.lang.RuntimeException: boom in worker"));
		} finally {
			// Clears the default and re-inits so later tests don't hand errors to this lambda.
			Thread.setDefaultUncaughtExceptionHandler(null);
			AppExceptionHandler.getInstance().init(app);
		}
	}
}
