/*
 * Checks the rules underneath the game jobs one at a time: banner and interstitial gating by
 * manifest metadata, stored first-ad time and the wall clock; order rows changed by server
 * verdicts and user confirmation; how BluetoothConnectedThread's receive buffer hands out bytes;
 * and which path each login type takes. The tests change static AdsConstant flags, and tearDown
 * restores ShowBannerAd and GameLoginType. Three of the four tests first open the game with
 * GameJobsTest.startGame.
 */
package com.weltaria.game;

import static com.weltaria.game.NativeCalls.last;
import static com.weltaria.game.NativeCalls.waitFor;
import static com.weltaria.game.NativeCalls.waitForCall;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.weltaria.ad.AdsConstant;
import com.weltaria.ad.AdsManagerTemplate;
import com.weltaria.ad.AdsManagerTemplateBase;
import com.weltaria.ad.PayManagerTemplate;
import com.weltaria.ad.PaySqliteHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.bluetooth.BluetoothConnectedThread;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Rules the game jobs rest on: ad days and interval, order states and server verdicts, Bluetooth buffer, login types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostGameApp.class)
public class GameRulesTest {

	@After
	public void tearDown() {
		AdsConstant.ShowBannerAd = true;
		AdsConstant.GameLoginType = 1;
	}

	/**
	 * Counts matches by searching again one character after each hit, e.g. "aa" in "aaa" gives 2;
	 * the log lines searched here end in a newline, so they cannot overlap.
	 */
	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	@Test
	public void bannerDaysAndInterstitialInterval() throws Exception {
		MainGameAct main = GameJobsTest.startGame().get();
		Application app = RuntimeEnvironment.getApplication();
		// a NO_BANNER version shows no banner for NO_BANNER_DAY (1) days after the first ad start
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("APPVER_TYPE", "NO_BANNER");
		// One day is 86,400,000 ms: a first ad start half a day ago is inside the one-day window
		// (no banner), one a day plus 1 s ago is outside it (banner allowed).
		long day = 24 * 3600 * 1000L;
		UserApp.setSharePrefParamValue(app, AdsManagerTemplateBase.FIRST_INI_AD_TIME, "" + (System.currentTimeMillis() - day / 2));
		assertTrue(AdsManagerTemplateBase.isNoBanner());
		UserApp.setSharePrefParamValue(app, AdsManagerTemplateBase.FIRST_INI_AD_TIME, "" + (System.currentTimeMillis() - day - 1000));
		assertFalse(AdsManagerTemplateBase.isNoBanner());
		// With ShowBannerAd false there is no banner even outside the window.
		AdsConstant.ShowBannerAd = false;
		assertTrue(AdsManagerTemplateBase.isNoBanner());

		// interstitial: at most once per chapin_time (default 1 s); every request is counted
		ReflectionHelpers.setField(AdsManagerTemplate.getInstance(), "lastShowTime", 0L);
		File log = new File(main.getFilesDir(), "app_events.log");
		// Two requests within the same second: both are counted as _all, but only the first is
		// selected.
		for (int i = 0; i < 2; i++) {
			GameAdsHelper.showInterstitialStatic("stage");
			shadowOf(Looper.getMainLooper()).idle();
		}
		String events = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(2, count(events, "Insertads\tstage_all\n"));
		assertEquals(1, count(events, "Insertads\tstage_select\n"));
		// After one real second the interval has passed, so a third request is selected, giving 2
		// selections.
		Thread.sleep(1000); // the rule reads the wall clock
		GameAdsHelper.showInterstitialStatic("stage");
		shadowOf(Looper.getMainLooper()).idle();
		events = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(2, count(events, "Insertads\tstage_select\n"));

		// a FIRST_INTERAD version shows no interstitial in the first days after BUILD_TIME (seconds), day zero included
		android.os.Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		meta.putString("APPVER_TYPE", "FIRST_INTERAD");
		// BUILD_TIME is in seconds, hence the division by 1000; with it set to now, today is day
		// zero.
		meta.putString("BUILD_TIME", "" + System.currentTimeMillis() / 1000);
		UserApp.setSharePrefParamValue(app, AdsManagerTemplateBase.FIRST_INI_AD_TIME, "" + System.currentTimeMillis());
		assertTrue(AdsManagerTemplateBase.isNoInterstitial());
	}

	@Test
	public void orderStatesFollowTheServerVerdict() throws Exception {
		MainGameAct main = GameJobsTest.startGame().get();
		PaySqliteHelper db = PaySqliteHelper.getInstance(main);
		// two orders the billing has not answered yet: both wait for the server
		PayManagerTemplate.buyProductStatic("gold_600", "r-1");
		PayManagerTemplate.buyProductStatic("no_ads", "r-2");
		String open = PayManagerTemplate.getAllFailedOrderIDStatic();
		assertTrue(open, open.contains("r-1") && open.contains("r-2"));
		// Verdict 1 marks the order paid by the server (server status 1); verdict 2 gives server
		// status -1 and leaves no unfinished order for that product.
		PayManagerTemplate.queryOrderfromServerStatic("r-1", 1);
		PayManagerTemplate.queryOrderfromServerStatic("r-2", 2);
		assertEquals(1, db.queryAll("r-1").get(0).serverStatus);
		assertEquals("服务器回调支付成功", db.queryAll("r-1").get(0).statusMsg);
		assertEquals(-1, db.queryAll("r-2").get(0).serverStatus);
		assertFalse(PayManagerTemplate.hasUnFinishOrderStatic("no_ads"));
		// paid, goods not yet given: listed as unfinished and restorable
		assertTrue(PayManagerTemplate.getAllUnFinishOrderIDStatic().contains("r-1:gold_600"));
		assertEquals("r-1", PayManagerTemplate.restoreProductStatic("gold_600"));
		// The user's confirmation sets status 1 and removes the order from the unfinished lists.
		PayManagerTemplate.buySuccessCallBackFormUserStatic("r-1");
		assertEquals(1, db.queryAll("r-1").get(0).status);
		assertFalse(PayManagerTemplate.getAllUnFinishOrderIDStatic().contains("r-1"));
		assertFalse(PayManagerTemplate.hasUnFinishOrderStatic("gold_600"));
		assertEquals("600金币", PayManagerTemplate.getProductNameStatic("gold_600"));
	}

	@Test
	public void bluetoothBufferTakesFromTheFrontAndKeepsTheRest() throws Exception {
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
		BluetoothConnectedThread t = new BluetoothConnectedThread(socket, new Handler(Looper.getMainLooper()));
		// Before any read, getMsg returns an empty array rather than null.
		assertEquals(0, t.getMsg(4).length); // nothing arrived yet
		t.start();
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write("abc".getBytes());
		feeder.flush();
		// Each write is awaited separately so the buffer grows 3 then 7, showing that a new read
		// is appended to the bytes still held.
		waitFor(() -> peek(t) == 3);
		feeder.write("defg".getBytes());
		feeder.flush();
		waitFor(() -> peek(t) == 7);
		// Taking 2 of 7 leaves "cdefg"; asking for 10 returns only the 5 held, and the buffer is
		// then empty.
		assertArrayEquals("ab".getBytes(), t.getMsg(2));
		assertArrayEquals("cdefg".getBytes(), t.getMsg(10));
		assertEquals(0, t.getMsg(1).length);
		t.stopRun();
	}

	/**
	 * Reads the private buffer; null counts as 0, the state before any byte arrives.
	 */
	private static int peek(BluetoothConnectedThread t) {
		byte[] buf = ReflectionHelpers.getField(t, "inBuf");
		return buf == null ? 0 : buf.length;
	}

	@Test
	public void loginTypeSelectsTheWayIn() throws Exception {
		GameJobsTest.startGame();
		// Type 2 signs in through ShareSDK, which answers asynchronously with an error that the
		// game receives as "0|" plus the message.
		AdsConstant.GameLoginType = 2; // third-party SDK: ShareSDK sign-in, answered with an error
		GameActHelper.loginStatic();
		waitForCall("nativeLoginCallback", "0|QQ登入失败:QQ client not installed");
		// Type 3 answers at once when nobody is signed in to the app.
		AdsConstant.GameLoginType = 3; // the app's own login: nobody signed in
		GameActHelper.loginStatic();
		assertEquals("0|app not login, only play console game", last("nativeLoginCallback"));
		AdsConstant.GameLoginType = 0; // no login: the game hears nothing
		GameActHelper.loginStatic();
		// Type 0 sends nothing: after idling, the last callback still holds the value from type 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0|app not login, only play console game", last("nativeLoginCallback"));
	}
}
