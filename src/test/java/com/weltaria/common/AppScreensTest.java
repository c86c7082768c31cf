/*
 * Robolectric tests that run the app flavour's real screens against the stub server and check what
 * each one starts or shows. They cover welcome routing, main-screen menus, about rows, help and
 * policy pages, the feedback page, APK update, sharing and the gender dialog. Most checks read the
 * next started activity or service from Robolectric shadows. Work that runs off the main thread is
 * awaited by polling and idling the main looper.
 */
package com.weltaria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.weltaria.app.HostDobestApp;
import com.weltaria.app.common.dialog.GenderSelecteDialog;
import com.weltaria.common.act.AboutAct;
import com.weltaria.common.act.FeedBackAct;
import com.weltaria.common.act.HelpAct;
import com.weltaria.common.act.PolicyAct;
import com.weltaria.common.act.UpdateDialogAct;
import com.weltaria.common.act.WelcomeAct;
import com.weltaria.common.helpers.ShareHelpers;
import com.weltaria.common.net.DownloadService;
import com.weltaria.feedback.FeedbackAPI;
import com.weltaria.stubserver.StubServer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The app flavour's screens through the real activities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostDobestApp.class)
public class AppScreensTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds (work started on other threads posts back). */
	private static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// Polls up to 100 times, with a 50 ms sleep and then a full idle each time, and fails the
		// test if cond is still false after about five seconds.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("condition not met in time", cond.getAsBoolean());
	}

	/**
	 * A file in the app's private files dir, used here to read the event log.
	 */
	private static File dataFile(Context ctx, String name) {
		return new File(ctx.getFilesDir(), name);
	}

	@Test
	public void welcomeOpensGuideOnFirstStartOfVersionThenMain() {
		WelcomeAct act = Robolectric.buildActivity(WelcomeAct.class).setup().get();
		assertEquals(View.VISIBLE, ((ImageView) act.findViewById(R.id.img_channel)).getVisibility()); // cl_official
		assertTrue(((TextView) act.findViewById(R.id.tx_beian)).getText().toString()
				.startsWith(act.getString(R.string.beian)));

		// Advances the main looper two seconds so the posted welcome work runs before the next
		// screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, act.bIsInitReady);
		Intent next = shadowOf(act).getNextStartedActivity();
		// On the first start of version 1.0 the screen goes to the guide action with the package
		// name as a category, finishes, and stores 1.0 as the last used version.
		assertEquals(Constant.GUIDE_ACTION, next.getAction());
		assertTrue(next.hasCategory(act.getPackageName()));
		assertTrue(act.isFinishing());
		assertEquals("1.0", UserApp.getSharePrefParamValue(act, Constant.LAST_USE_VERSION_KEY, ""));

		// With 1.0 stored, a second start skips the guide and goes to the main action.
		WelcomeAct again = Robolectric.buildActivity(WelcomeAct.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Constant.MAIN_ACTION, shadowOf(again).getNextStartedActivity().getAction());
	}

	@Test
	public void mainScreensMenusDoWhatTheirItemsSay() throws Exception {
		StubServer.ensureStarted();
		// The same menu checks run for all three main-screen base classes.
		for (Class<? extends Activity> c : new Class[] { MainAct.class, MainActFragment.class, MainActAppCompat.class }) {
			Activity act = Robolectric.buildActivity(c).setup().get();
			Application app = act.getApplication();

			shadowOf(act).clickMenuItem(R.id.menu_feedback);
			assertEquals(FeedBackAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

			shadowOf(act).clickMenuItem(R.id.menu_preferences);
			assertEquals(Constant.SETTING_ACTION, shadowOf(act).getNextStartedActivity().getAction());

			shadowOf(act).clickMenuItem(R.id.menu_share);
			AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(share.isShowing());
			assertEquals(1, share.getListView().getAdapter().getCount()); // only "more": no share app installed
			share.dismiss();

			// manual check: refreshes the online parameters (version 2 > 1) and downloads the APK
			shadowOf(act).clickMenuItem(R.id.menu_update);
			// The update check runs off the main thread, so this waits for the service start to be
			// posted.
			await(() -> shadowOf(app).peekNextStartedService() != null);
			Intent svc = shadowOf(app).getNextStartedService();
			assertEquals(DownloadService.class.getName(), svc.getComponent().getClassName());
			assertEquals("http://127.0.0.1:18080/download/weltaria.apk", svc.getStringExtra("url"));
		}
	}

	@Test
	public void aboutShowsVersionLineAndEachRowActs() {
		AboutAct act = Robolectric.buildActivity(AboutAct.class).setup().get();
		assertEquals(act.getString(R.string.about), act.getBaseHelper().title_view.getText().toString());
		// The version name 1.0 is followed by the release label 正式版.
		assertEquals(act.getString(R.string.app_name) + "  v1.0  正式版",
				((TextView) act.findViewById(R.id.tv_app_name)).getText().toString());

		// Each row starts its own intent, read back in turn: market page, feedback, help, policy
		// and mail. Share opens a dialog instead.
		act.findViewById(R.id.layout_comment).performClick();
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals("market://details?id=" + act.getPackageName(), it.getDataString());
		act.findViewById(R.id.layout_feedback).performClick();
		assertEquals(FeedBackAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		act.findViewById(R.id.layout_questions).performClick();
		assertEquals(Constant.HELP_ACTION, shadowOf(act).getNextStartedActivity().getAction());
		act.findViewById(R.id.tv_policy).performClick();
		assertEquals(Constant.POLICY_ACTION, shadowOf(act).getNextStartedActivity().getAction());
		act.findViewById(R.id.tv_email).performClick();
		assertEquals("mailto:" + act.getString(R.string.copy_email), shadowOf(act).getNextStartedActivity().getDataString());
		act.findViewById(R.id.layout_share).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void helpAndPolicyLoadTheirAssetPageInTheAppLanguage() {
		// The default locale is changed for the policy page and restored in finally so other tests
		// keep theirs.
		Locale def = Locale.getDefault();
		try {
			HelpAct help = Robolectric.buildActivity(HelpAct.class).setup().get();
			// Help loads help.html from assets under the default test locale; under Simplified
			// Chinese the policy loads its zh_CN file.
			assertEquals("file:///android_asset/help.html",
					shadowOf((WebView) help.findViewById(R.id.wv_content)).getLastLoadedUrl());
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			PolicyAct policy = Robolectric.buildActivity(PolicyAct.class).setup().get();
			assertEquals(policy.getString(R.string.policy), policy.getBaseHelper().title_view.getText().toString());
			assertEquals("file:///android_asset/policy_zh_CN.html",
					shadowOf((WebView) policy.findViewById(R.id.wv_content)).getLastLoadedUrl());
		} finally {
			Locale.setDefault(def);
		}
	}

	@Test
	public void feedbackPageShowsErrorAndRetries() {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		// Starts the feedback screen with the page URL as an extra; the URL carries this app's
		// package as pkgid.
		FeedbackAPI.showFeedback(main);
		Intent it = shadowOf(main).getNextStartedActivity();
		String url = it.getStringExtra("url");
		assertTrue(url, url.startsWith("https://feedback.example/FeedbackServer/feedback/new.do?")
				&& url.contains("pkgid=" + main.getPackageName()));

		org.robolectric.android.controller.ActivityController<FeedBackAct> c = Robolectric.buildActivity(FeedBackAct.class, it).setup();
		FeedBackAct act = c.get();
		ViewGroup root = (ViewGroup) act.getWindow().getDecorView().findViewById(android.R.id.content);
		// The content root's first child is the page layout: the head at index 0 and the web view
		// at index 1.
		LinearLayout page = (LinearLayout) root.getChildAt(0);
		WebView web = (WebView) page.getChildAt(1);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		c.pause().resume(); // e.g. back from a file picker: the page (and what was typed) stays
		assertEquals(0, shadowOf(web).getReloadInvocations());

		// A host-lookup error hides the web view and adds an error view as a third child.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(3, page.getChildCount()); // head, web, error page
		page.getChildAt(2).performClick(); // retry
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// Finishing the reload removes the error view and shows the web view again.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(2, page.getChildCount());

		// Volume keys return false, so the key is not consumed by this screen.
		assertFalse(act.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(act.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(act.isFinishing()); // still loading: back stops the page
	}

	@Test
	public void updateDownloadsApkThenOffersInstall() throws Exception {
		StubServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		// join blocks until the online config is fetched, so the main screen started next already
		// sees version 2.
		BaseActivityHelper.updateOnlineConfig(app).join();

		Activity main = Robolectric.buildActivity(MainActFragment.class).setup().get(); // automatic check
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), svc.getComponent().getClassName());
		File apk = new File(svc.getStringExtra("localPath"));
		// The service has only been started; nothing is downloaded yet.
		assertFalse(apk.exists());

		DownloadService download = Robolectric.buildService(DownloadService.class, svc).create().get();
		assertEquals(Service.START_REDELIVER_INTENT, download.onStartCommand(svc, 0, 1)); // a restart gets svc back, not null
		byte[] served = Files.readAllBytes(new File("stubs/data/www/download/weltaria.apk").toPath());
		// Waits until the local file is as long as the stub server's copy on disk.
		await(() -> apk.length() == served.length);

		// With the APK on disk, the next start opens the update dialog with version code 2, the
		// local APK path and the update text.
		main = Robolectric.buildActivity(MainActFragment.class).setup().get();
		Intent dlg = shadowOf(main).getNextStartedActivity();
		assertEquals(UpdateDialogAct.class.getName(), dlg.getComponent().getClassName());
		assertEquals(2, dlg.getIntExtra("verCode", 0));
		assertEquals(apk.getAbsolutePath(), dlg.getStringExtra("appUrl"));
		assertTrue(dlg.getStringExtra("updateInfo").startsWith("新版本"));

		UpdateDialogAct upd = Robolectric.buildActivity(UpdateDialogAct.class, dlg).setup().get();
		assertEquals(dlg.getStringExtra("updateInfo"), ((TextView) upd.findViewById(R.id.umeng_update_content)).getText().toString());
		// Confirm starts a package-archive view of the local file, finishes the dialog and writes
		// update_info confirm_1 to the event log.
		upd.findViewById(R.id.umeng_update_id_ok).performClick();
		Intent install = shadowOf(upd).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertTrue(upd.isFinishing());
		assertTrue(new String(Files.readAllBytes(dataFile(app, BaseActivityHelper.EVENT_LOG_FILE).toPath()), "UTF-8")
				.contains("update_info\tconfirm_1"));
	}

	@Test
	public void shareListsInstalledTargetsPlusMoreAndSendsTheChosenIntent() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Installs a package with only a name set, so the share list treats its two targets as
		// available.
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(act.getPackageManager()).installPackage(wx);

		// The list holds this package's two targets plus more. More (index 2) sends a plain
		// ACTION_SEND with the text and no fixed component, while index 0 targets an explicit
		// activity.
		new ShareHelpers().shareContent(act, "come and play", null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, dlg.getListView().getAdapter().getCount()); // wechat, moments, more
		shadowOf(dlg).clickOnItem(2);
		Intent more = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, more.getAction());
		assertEquals("come and play", more.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(more.getComponent());

		new ShareHelpers().shareContent(act, "come and play", null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent wechat = shadowOf(act).getNextStartedActivity();
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", wechat.getComponent().getClassName());
	}

	@Test
	public void genderDialogReturnsTheChosenGender() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] got = new String[1];
		// The listener gets the gender label and its type code. Tapping woman gives 女 and 2,
		// joined here as 女2, and dismisses the dialog.
		GenderSelecteDialog dlg = new GenderSelecteDialog(new WeakReference<Context>(act));
		dlg.setGenderSelectListener((gender, type) -> got[0] = gender + type);
		dlg.show();
		Dialog shown = ShadowDialog.getLatestDialog();
		shown.findViewById(com.weltaria.game.R.id.ll_woman).performClick();
		assertEquals("女2", got[0]);
		assertFalse(shown.isShowing());
	}
}
