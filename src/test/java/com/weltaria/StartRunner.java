package com.weltaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.stubserver.StubServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of a start (run by the README's start command, not by the test suite): Android's
 * launcher and activity manager. It starts the manifest's launcher activity, lets each screen run,
 * starts the activity each one asks for, and prints what every screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	/** The game: GameApp and WelcomeGameAct from the manifest. */
	@Test
	@Config(application = com.weltaria.game.HostGameApp.class)
	public void game() throws Exception {
		run(launcher());
	}

	/*
	 * Host*App: the flavour's application as the host runs it. Robolectric calls onTerminate after
	 * each run (Android never does on a device); UserApp.onTerminate exits the process.
	 */

	/** The app flavour: DobestApp, WelcomeAct. */
	@Test
	@Config(application = com.weltaria.app.HostDobestApp.class)
	public void app() throws Exception {
		run(new Intent(RuntimeEnvironment.getApplication(), com.weltaria.common.act.WelcomeAct.class));
	}

	/**
	 * The networked flavour: NetUserApp's first screen starts the app, then the login screen signs
	 * in at the stand-in server with the account a user types (-Duser, -Dpass; stubs/data/ct/users.json).
	 */
	@Test
	@Config(application = com.weltaria.common.net.HostNetUserApp.class)
	public void net() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-runner");
		run(new Intent(RuntimeEnvironment.getApplication(), com.weltaria.common.act.WelcomeAct.class));
		Activity login = run(new Intent(RuntimeEnvironment.getApplication(), com.weltaria.common.act.LoginActivity.class));
		((TextView) login.findViewById(R.id.account_name)).setText(System.getProperty("user", "zhangsan"));
		((TextView) login.findViewById(R.id.password)).setText(System.getProperty("pass", "123456"));
		System.out.println("== tap " + ((TextView) login.findViewById(R.id.btn_ok)).getText());
		login.findViewById(R.id.btn_ok).performClick();
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null && !String.valueOf(dialogText()).contains("失败"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(login.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		if (dialogText() != null) System.out.println("  dialog: " + dialogText());
		System.out.println("  signed in as " + com.weltaria.common.net.NetUserApp.curApp_2().getUserPropValue("USERNAME"));
	}

	static CharSequence dialogText() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		return intent.setClassName(app, info.activityInfo.name);
	}

	/** Runs the screens from intent on; returns the last one. */
	static Activity run(Intent intent) throws Exception {
		StubServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		// an installed APK is signed; the host's package record has none
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02 }) };
		System.out.println("== application " + app.getClass().getName());
		Activity act = null;
		for (int step = 0; intent != null && step < 5; step++) {
			if (intent.getComponent() == null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
				if (info == null) {
					System.out.println("== nothing handles " + intent);
					return act;
				}
				intent.setClassName(app, info.activityInfo.name);
			}
			act = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			System.out.println("== screen " + act.getClass().getName() + (act.isFinishing() ? " (finished)" : ""));
			print(act.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
			if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			intent = shadowOf(act).getNextStartedActivity();
		}
		return act;
	}

	static void print(View v, String indent) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		String id = v.getId() != View.NO_ID ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
