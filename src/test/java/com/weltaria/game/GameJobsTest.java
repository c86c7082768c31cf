/*
 * Drives the game flavour end to end under Robolectric. startGame passes the welcome screen and
 * opens MainGameAct, then each test calls the static entry points the game uses (GameAdsHelper,
 * PayManagerTemplate, GameActHelper, BluetoothLibrary) and checks the views, intents, database
 * rows and native callbacks they produce. Native callbacks are read with NativeCalls.last, while
 * waitFor and waitForCall idle the main looper until background or posted work has answered.
 * Static state that outlives a test, such as the ad manager's lastShowTime and the AdsConstant
 * flags, is reset in setUp and tearDown. GameRulesTest reuses startGame.
 */
package com.weltaria.game;

import static com.weltaria.game.NativeCalls.last;
import static com.weltaria.game.NativeCalls.waitFor;
import static com.weltaria.game.NativeCalls.waitForCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.weltaria.ad.AdsConstant;
import com.weltaria.ad.AdsManagerTemplate;
import com.weltaria.ad.PayData;
import com.weltaria.ad.PayManagerTemplate;
import com.weltaria.ad.PaySqliteHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.act.FeedBackAct;
import com.weltaria.common.bluetooth.BluetoothClientThread;
import com.weltaria.common.bluetooth.BluetoothConstant;
import com.weltaria.common.bluetooth.BluetoothServerThread;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game flavour's jobs, each through the code the game calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostGameApp.class)
public class GameJobsTest {
	/**
	 * The current test's application; setUp assigns it.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the ad platform is a singleton: forget an interstitial shown by an earlier test
		ReflectionHelpers.setField(AdsManagerTemplate.getInstance(), "lastShowTime", 0L);
	}

	/**
	 * Puts back the static flags that the exit test and the share test change, so a later test
	 * does not inherit them.
	 */
	@After
	public void tearDown() {
		AdsConstant.ShowPayExit = true;
		AdsConstant.ShareMode = 0;
	}

	/**
	 * Runs everything already queued on the main looper without moving its clock; the ad and share
	 * calls post their work there.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launcher screen, splash, then the screen the splash asks for (the guide on a first start: the game). */
	static ActivityController<MainGameAct> startGame() {
		// The signature is patched before the welcome screen is built, so code that reads it while
		// the screen is set up finds one.
		Application app = RuntimeEnvironment.getApplication();
		// an installed APK is signed; the host's package record has no signature
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02 }) };
		// setup drives the welcome activity through create, start and resume.
		ActivityController<WelcomeGameAct> welcome = Robolectric.buildActivity(WelcomeGameAct.class).setup();
		// Moves the main-looper clock 3 s forward so the delayed splash step runs; the welcome
		// screen must then be finishing and must have started the game.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(welcome.get().isFinishing());
		Intent next = shadowOf(welcome.get()).getNextStartedActivity();
		// The started intent is resolved through the package manager, so the check holds whether
		// it names the class directly or only an action.
		assertEquals(MainGameAct.class.getName(),
				welcome.get().getPackageManager().resolveActivity(next, 0).activityInfo.name);
		// The game is built with the welcome screen's intent, so it receives whatever extras that
		// screen passed.
		return Robolectric.buildActivity(MainGameAct.class, next).setup();
	}

	/**
	 * Searches the whole decor view by tag and returns null when no view carries it; the ad tests
	 * rely on that null to mean "not shown".
	 */
	static View tagged(Activity act, String tag) {
		return act.getWindow().getDecorView().findViewWithTag(tag);
	}

	/**
	 * Drains the shadow's queue of started-activity intents and returns the newest, or null if
	 * none; after draining, a later call sees only newer starts.
	 */
	static Intent lastStarted(Activity act) {
		Intent last = null;
		for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}

	@Test
	public void welcomeThenGameScreenWithItsLifecycleAndKeys() throws Exception {
		ActivityController<MainGameAct> game = startGame();
		MainGameAct main = game.get();
		// The game window must keep the screen on.
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// The stream is set to 5 so there is room both up and down; the value read back is the
		// base, e.g. 5, then 6 after up, then 5 again after down.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		// Both key handlers must consume volume-up, and together they raise the volume by exactly
		// one step.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
		assertTrue(main.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, up));
		assertEquals(volume + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Only key-up is sent for volume-down, yet the volume returns to the base, so key-up alone
		// lowers it.
		main.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Back is consumed, and the game stays open.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(main.isFinishing());

		// home key arms an interstitial, shown when the game comes back
		main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		// Delivers the home-key broadcast; the interstitial is only armed at this point, not
		// shown.
		idle();
		assertNull(tagged(main, "ads_interstitial"));
		// A full background and foreground cycle; on resume the armed interstitial appears.
		game.pause().stop().restart().start().resume();
		idle();
		assertNotNull(tagged(main, "ads_interstitial"));

		// exit by the settings: the pay SDK's exit (finishes the game), else the confirm dialog
		AdsConstant.ShowPayExit = false;
		// With the pay exit turned off, the exit request must show a confirmation AlertDialog.
		main.showExitGame();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AdsConstant.ShowPayExit = true;
		main.showExitGame();
		// Idling lets the pay SDK's exit run, and that exit finishes the game.
		idle();
		assertTrue(main.isFinishing());
		// Drives the finishing game through to destroy.
		game.pause().stop().destroy();
	}

	@Test
	public void bannerInterstitialAndRewardedVideo() throws Exception {
		MainGameAct main = startGame().get();
		// The banner is shown through a posted task, hence the idle before its view is looked up.
		GameAdsHelper.showBannerStatic(1);
		idle();
		View banner = tagged(main, "ads_banner");
		assertEquals(View.VISIBLE, banner.getVisibility());
		GameAdsHelper.hideBannerStatic();
		idle();
		assertEquals(View.GONE, banner.getVisibility());

		GameAdsHelper.showInterstitialStatic("level1");
		idle();
		View inter = tagged(main, "ads_interstitial");
		assertNotNull(inter);
		// The event log is read as UTF-8; each line is an event name, a tab, then the placement
		// with a suffix.
		String events = new String(Files.readAllBytes(new File(main.getFilesDir(), "app_events.log").toPath()),
				StandardCharsets.UTF_8);
		// One interstitial request writes three lines: the request (_all), the selection (_select)
		// and the show (_show).
		assertTrue(events.contains("Insertads\tlevel1_all\n"));
		assertTrue(events.contains("Insertads\tlevel1_select\n"));
		assertTrue(events.contains("Insertads\tlevel1_show\n"));
		// Clicking the interstitial closes it, and its view leaves the hierarchy.
		inter.performClick();
		idle();
		assertNull(tagged(main, "ads_interstitial"));

		assertTrue(GameAdsHelper.isShowVideoStatic());
		assertTrue(GameAdsHelper.isVideoReadyStatic());
		GameAdsHelper.showVideoStatic(7);
		idle();
		// While a video plays it is not ready, and the game's video button is set to status 0.
		assertFalse(GameAdsHelper.isVideoReadyStatic());
		waitForCall("nativeSetVideoButtonStatus", "0");
		// The second request's id never reaches the game: the close below reports 7, the id of the
		// video already playing.
		GameAdsHelper.showVideoStatic(21); // refused while 7 plays
		idle();
		tagged(main, "ads_video").performClick(); // watched and closed
		waitForCall("nativeAfterVideo", "7");
		assertNull(tagged(main, "ads_video"));
		// One second of looper time after the close, the video is ready again and the button
		// returns to status 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(GameAdsHelper.isVideoReadyStatic());
		waitForCall("nativeSetVideoButtonStatus", "1");
	}

	@Test
	public void purchaseAnsweredUnpaid() throws Exception {
		MainGameAct main = startGame().get();
		// An unknown product fails at once, and the game sees a toast saying the item is not
		// configured.
		PayManagerTemplate.buyProductStatic("no_such_item", "g3-0");
		idle();
		assertEquals(PayManagerTemplate.ADR_IAP_FAIL, PayManagerTemplate.getPayStatusStatic());
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("未配置"));

		// Nothing has been idled yet, so the billing has not answered: the order is in progress
		// and a row is saved with status 0 and the product's description.
		PayManagerTemplate.buyProductStatic("gold_100", "g3-1");
		assertEquals(PayManagerTemplate.ADR_IAP_PROCESS, PayManagerTemplate.getPayStatusStatic());
		PayData row = PaySqliteHelper.getInstance(main).queryAll("g3-1").get(0);
		assertEquals("gold_100", row.productId);
		assertEquals("100金币", row.productDesc);
		assertEquals(0, row.status);
		// While the order is open it is restorable by product, counted as unfinished and listed
		// among the failed order ids.
		assertEquals("g3-1", PayManagerTemplate.restoreProductStatic("gold_100"));
		assertTrue(PayManagerTemplate.hasUnFinishOrderStatic("gold_100"));
		assertTrue(PayManagerTemplate.getAllFailedOrderIDStatic().contains("g3-1"));

		// After the billing answers unpaid, the row gets status 1, server status -1 and a failure
		// message, and the order drops out of every open-order query.
		idle(); // the billing answers
		assertEquals(PayManagerTemplate.ADR_IAP_FAIL, PayManagerTemplate.getPayStatusStatic());
		row = PaySqliteHelper.getInstance(main).queryAll("g3-1").get(0);
		assertEquals(1, row.status);
		assertEquals(-1, row.serverStatus);
		assertEquals("支付失败", row.statusMsg);
		assertFalse(PayManagerTemplate.hasUnFinishOrderStatic("gold_100"));
		assertEquals("", PayManagerTemplate.restoreProductStatic("gold_100"));
		assertFalse(PayManagerTemplate.getAllFailedOrderIDStatic().contains("g3-1"));
		// The tracked result is order id, status and message joined by '|', followed by an empty
		// field.
		waitFor(() -> String.valueOf(last("nativeTrackPayResultToServer")).startsWith("g3-1|1|支付失败||"));
	}

	@Test
	public void touristLoginGivesTheAndroidId() throws Exception {
		startGame();
		// A known ANDROID_ID lets the test find it in the login result.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "touristandroid");
		GameActHelper.loginStatic();
		// The login answers "1|" and then a map-like text whose userId is the device's ANDROID_ID.
		String res = last("nativeLoginCallback");
		assertTrue(res, res.startsWith("1|{"));
		assertTrue(res, res.contains("userId=touristandroid"));
	}

	@Test
	public void bluetoothServerClientSendPollDisconnect() throws Exception {
		MainGameAct main = startGame().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// An enabled adapter named "host" with a single bonded peer named "peer"; the ids used
		// below follow the order of this device list.
		shadowOf(adapter).setEnabled(true);
		adapter.setName("host");
		BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(peer).setName("peer");
		shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
		assertEquals("host", BluetoothLibrary.getBluetoothNameStatic());

		// server: discoverable, then listening; a client arrives
		BluetoothLibrary.createBluetoothConnectStatic();
		Intent visible = lastStarted(main);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, visible.getAction());
		shadowOf(main).receiveResult(visible, 120, null);
		waitForCall("nativeOnCreateServerComplate", "3");
		// The listener thread and its server socket are created asynchronously, so the test waits
		// for the private thread field before reaching its socket.
		Object mger = ReflectionHelpers.getField(BluetoothLibrary.getInstance(), "bluetoothMger");
		waitFor(() -> ReflectionHelpers.getField(mger, "mServerThread") != null);
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(mger, "mServerThread"), "mmServerSocket");
		// Simulates a client arriving; the returned socket is the server side of the connection.
		BluetoothSocket accepted = shadowOf(server).deviceConnected(peer);
		waitForCall("nativeOnConnectNewClient", "peer");

		// Sent bytes appear on the accepted socket's output, here exactly the 2 bytes of "hi".
		assertTrue(BluetoothLibrary.sendMessageStatic("hi".getBytes()));
		byte[] sent = new byte[2];
		InputStream sink = shadowOf(accepted).getOutputStreamSink();
		assertEquals(2, sink.read(sent));
		assertEquals("hi", new String(sent));
		// Bytes fed to the socket's input reach the read thread; each poll appends whatever
		// getMessageStatic hands out, so a message arriving in parts still adds up to "move:3".
		OutputStream feeder = shadowOf(accepted).getInputStreamFeeder();
		feeder.write("move:3".getBytes());
		feeder.flush();
		StringBuilder got = new StringBuilder();
		waitFor(() -> got.append(new String(BluetoothLibrary.getMessageStatic(64))).toString().equals("move:3"));
		// Closing the feeder ends the input stream, and the read thread reports a disconnect with
		// empty arguments.
		feeder.close(); // the peer closes the connection
		waitForCall("nativeOnDisConnect", "");

		// After an explicit disconnect, sending returns false and reading returns an empty array.
		BluetoothLibrary.disconnectStatic();
		assertFalse(BluetoothLibrary.sendMessageStatic("x".getBytes()));
		assertEquals(0, BluetoothLibrary.getMessageStatic(8).length);

		// client: paired devices, connect to one
		assertEquals("{id:0,name:peer}", BluetoothLibrary.getConnectionDevicesStatic());
		// the host's client socket does not know its remote device; a real one does
		ReflectionHelpers.setField(peer.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID()), "mDevice", peer);
		BluetoothLibrary.connectBluetoothStatic(0);
		// The client connection reports 1 and the server's name.
		waitForCall("nativeOnConnectionServerComplate", "1|peer");

		// scanning: found devices and the end of the scan reach the game
		BluetoothLibrary.scanDevicesStatic();
		idle();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("other");
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		waitForCall("nativeOnScanDevice", "{id:1,name:other}");
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		waitForCall("nativeOnScanDeviceEnd", "");

		// no socket could be created (Bluetooth off): the failure is posted, no thread crashes
		Handler h = new Handler(Looper.getMainLooper());
		// A listener whose server socket is null must post MSG_ERROR and end without throwing; the
		// main looper is not idled, so the message stays queued for hasMessages.
		BluetoothServerThread listener = new BluetoothServerThread(adapter, h);
		ReflectionHelpers.setField(listener, "mmServerSocket", null);
		listener.start();
		listener.join();
		listener.cancel();
		assertTrue(h.hasMessages(BluetoothConstant.MSG_ERROR));
		// run is called on the test thread itself; a null client socket posts
		// MSG_CONNECTED_TO_SERVER_ERROR.
		BluetoothClientThread client = new BluetoothClientThread(peer, adapter, h);
		ReflectionHelpers.setField(client, "mmSocket", null);
		client.run();
		assertTrue(h.hasMessages(BluetoothConstant.MSG_CONNECTED_TO_SERVER_ERROR));
	}

	@Test
	public void gameHelpers() throws Exception {
		MainGameAct main = startGame().get();
		// Installs the client package with a launcher activity, so the share panel,
		// isAppInstalled, openApp and openAppScheme find it.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
		ComponentName wechatMain = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechatMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechatMain, launcher);

		// share through the ShareSDK panel: the chosen platform's number comes back to the game
		GameActHelper.shareApp("来玩吧");
		// The share panel is an AlertDialog; choosing item 0 sends ACTION_SEND to that client
		// package with the given text, and the game receives that platform's number.
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Wechat
		Intent sent = lastStarted(main);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("来玩吧", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("22", last("nativeAfterShareApp"));
		// system share mode
		AdsConstant.ShareMode = 1;
		// In system share mode the system chooser opens and the game receives "0".
		GameActHelper.shareApp("再来");
		idle();
		assertEquals(Intent.ACTION_CHOOSER, lastStarted(main).getAction());
		assertEquals("0", last("nativeAfterShareApp"));

		File shot = new File(main.getFilesDir(), "shot.png");
		Files.write(shot.toPath(), new byte[] { 1, 2, 3 });
		// The image share is wrapped in a chooser; its inner intent carries the file URI as the
		// stream.
		GameActHelper.shareImageBySys("t", "s", "x", shot.getPath());
		Intent image = lastStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(shot), image.getParcelableExtra(Intent.EXTRA_STREAM));
		// The copy keeps the file name under DCIM/Camera; a length of 3 shows the bytes were
		// copied.
		GameActHelper.copy2SystemDCIM(shot.getPath());
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/shot.png");
		assertEquals(3, copy.length());

		((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("c", "code-42"));
		assertEquals("code-42", GameActHelper.getClipboardMsg());
		// Waits until no thread whose class is nested in GameActHelper is still running, so none
		// outlives this step.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getEnclosingClass() == GameActHelper.class));

		main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Toggling from portrait must give landscape.
		GameActHelper.changeScreenOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

		GameActHelper.openUrl("http://127.0.0.1:18080/news", true);
		assertEquals(Uri.parse("http://127.0.0.1:18080/news"), lastStarted(main).getData());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "deviceandroid");
		// Device info 3 is the ANDROID_ID.
		assertEquals("deviceandroid", GameActHelper.getDeviceMsg(3));

		assertTrue(GameActHelper.isAppInstalled(1)); // Wechat
		assertFalse(GameActHelper.isAppInstalled(2)); // QQ
		// Opening app 1 starts the launcher component registered above.
		GameActHelper.openApp(1);
		assertEquals(wechatMain, lastStarted(main).getComponent());
		// A scheme opens only when its package is installed; otherwise the call returns false.
		assertTrue(GameActHelper.openAppScheme("com.tencent.mm", "weixin://dl/chat"));
		assertEquals(Uri.parse("weixin://dl/chat"), lastStarted(main).getData());
		assertFalse(GameActHelper.openAppScheme("com.tencent.mobileqq", "mqq://im/chat"));
		GameActHelper.gotoAppStore("com.weltaria.other");
		assertEquals(Uri.parse("market://details?id=com.weltaria.other"), lastStarted(main).getData());
		MainGameAct.showFeedback(main);
		assertEquals(FeedBackAct.class.getName(), lastStarted(main).getComponent().getClassName());

		// rate dialog: "yes" opens the market and tells the game
		GameActHelper helper = new GameActHelper();
		// A fresh helper, initialised with the game, for the rate dialog.
		helper.init(main);
		assertTrue(helper.checkShowComment(1, 3));
		assertEquals("1", UserApp.getSharePrefParamValue(main, "reputation_times", "")); // each show counts
		// The dialog's first content child holds the buttons; the button at index 2 is the one
		// that opens the market.
		ViewGroup rate = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((Button) rate.getChildAt(2)).performClick();
		// The game is told with empty arguments; last returns "" here, not null, so the callback
		// was made.
		assertEquals("", last("nativeAfterComment"));
		assertFalse(helper.checkShowComment(1, 3)); // at most once a day

		// The stored intent's msg query parameter is what getGlobeIntent returns.
		GameActHelper.setGlobeIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dbtopen://x?msg=hi")));
		assertEquals("hi", GameActHelper.getGlobeIntent());
	}
}
