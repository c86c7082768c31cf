/*
 * These tests drive the networked app end to end under Robolectric against StubServer: the login
 * screen, session expiry with automatic re-login, logout, how gotoURL dispatches each URL kind,
 * and the cell-view screen with server data, lists, images, tag links, back commands, form submits
 * and reloads. Work done off the main thread is waited for with await, which polls and also drains
 * the main looper so posted results reach their callbacks. Dialogs, toasts and started intents are
 * read back through Robolectric shadows. startApp is shared with CtRulesTest so both classes start
 * the app the same way.
 */
package com.weltaria.common.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.R;
import com.weltaria.common.act.LoginActivity;
import com.weltaria.common.act.ShowWebView;
import com.weltaria.common.ct.login.CtAutoLoginHelper;
import com.weltaria.common.ct.login.CtLoginHelper;
import com.weltaria.common.ct.login.CtLogoutHelper;
import com.weltaria.common.net.HostNetUserApp;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.stubserver.StubServer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The networked app's login, URL dispatch and cell-view screens against the stand-in server (users and cell views in stubs/data/ct). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostNetUserApp.class)
public class NetJobsTest {
	/**
	 * Set before each test by startApp.
	 */
	private NetUserApp app;

	@Before
	public void start() throws Exception {
		StubServer.ensureStarted();
		app = startApp();
	}

	/** The device (its Android id) and the app's start as its first screen does it. */
	static NetUserApp startApp() {
		NetUserApp app = NetUserApp.curApp_2();
		// The Android id is fixed before onAppStart, so anything read during start-up sees the
		// same device id on every run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "net7android");
		app.onAppStart(); // server address from R.array.servers_list
		return app;
	}

	/**
	 * Checks the condition up to 200 times, 25 ms apart, for about 5 s in total. Each round idles
	 * the main looper so callbacks posted there run. A final check fails the test with a message
	 * if the condition is still false.
	 */
	static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not met in time", cond.getAsBoolean());
	}

	private static AlertDialog latestDialog() {
		// Idling first lets a dialog that was posted to the main looper actually show before it is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * Idling after the click runs whatever the button's handler posted to the main looper.
	 */
	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * This is a fully set-up BaseAct. Its shadow records the intents started through it by gotoURL
	 * and the helpers.
	 */
	private static Activity host() {
		return Robolectric.buildActivity(BaseAct.class).setup().get();
	}

	private void login(String user, String pass) throws InterruptedException {
		// A one-element array lets the anonymous callback set the flag. Any of the three outcomes
		// ends the wait, so callers check the login result through app state.
		final boolean[] done = { false };
		CtLoginHelper.callLogin(host(), user, pass, "", true, new OnCvDataEvent() {
			public void onDataLoaded(CvHelper cvhlp) { done[0] = true; }
			public void onDataError(String message) { done[0] = true; }
			public void onDataCanceled() { done[0] = true; }
			public void afterFetchData() {}
		});
		await(() -> done[0]);
	}

	private CvActivity openCv(Intent it) throws InterruptedException {
		CvActivity act = Robolectric.buildActivity(CvActivity.class, it).setup().get();
		// The progress dialog is cleared once loading ends, whether it succeeded or failed.
		await(() -> act.cvHelper.mProgressDlg == null); // loaded (or failed)
		return act;
	}

	@Test
	public void loginScreenLogsInFollowsReturnUrlReloginsAndLogsOut() throws Exception {
		Activity host = host();
		// The [[...]] block carries the cell-view URL through as the login screen's return target.
		assertTrue(CtUrlHelper.gotoURL(host, null, "app://login/?returnurl=[[act://cv/?cvId=1001&itemId=1]]"));
		LoginActivity act = Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivity())
				.setup().get();
		TextView user = act.findViewById(R.id.account_name), pass = act.findViewById(R.id.password);

		user.setText("");
		// An empty account is rejected locally with a toast, before any request is made.
		act.findViewById(R.id.btn_ok).performClick();
		assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());

		user.setText("zhangsan");
		pass.setText("bad");
		act.findViewById(R.id.btn_ok).performClick();
		// The login runs in the background. Waiting for it to finish makes the dialog and
		// app-state checks below meaningful.
		await(() -> !CtAutoLoginHelper.isAutoLoginInProgress());
		assertEquals("用户名或密码错误", message(latestDialog()));
		assertFalse(app.isLoggedIn());

		pass.setText("123456");
		act.findViewById(R.id.btn_ok).performClick();
		await(() -> !CtAutoLoginHelper.isAutoLoginInProgress());
		assertTrue(app.isLoggedIn());
		assertEquals("张三", app.getUserRealName());
		assertEquals(101, app.getUserId());
		assertEquals("123456", app.getSharePrefParamValue("lastPassword", ""));
		assertEquals("2", app.getSharePrefParamValue("lastCacheUpId", "")); // both cache-update records seen
		// The session id is kept so the test can later prove that re-login replaced it.
		String sid = app.usessionId;
		assertFalse(sid.isEmpty());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(CvActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("cvId"));

		// the server ends the session: a screen needing login answers "登录超时，请重新登录" -> auto login
		// with the saved password
		NetUtil.getUrlData(app.getCtSignOffUrl() + "&usessionid=" + sid, null, null);
		CvActivity expired = openCv(new Intent(host, CvActivity.class).putExtra("cvId", "1002").putExtra("itemId", "1"));
		// A new, different session id shows that the automatic login with the saved password ran.
		await(() -> app.isLoggedIn() && !sid.equals(app.usessionId));
		assertEquals("zhangsan", app.getUserName());
		await(() -> expired.findViewById(R.id.ct_field_title) != null); // the page that asked reloads
		assertEquals("新版本发布", ((TextView) expired.findViewById(R.id.ct_field_title)).getText().toString());

		// the user's logout: session ended here and on the server, saved password dropped
		final String sid2 = app.usessionId;
		final boolean[] out = { false };
		// The local state is cleared before callLogout returns, as the checks that follow show.
		// The callback only comes later and is waited for after them.
		CtLogoutHelper.callLogout(host, false, () -> out[0] = true);
		assertFalse(app.isLoggedIn());
		assertEquals("guest", app.getUserName());
		assertEquals("", app.usessionId);
		assertEquals("", app.getSharePrefParamValue("lastPassword", ""));
		await(() -> out[0]);
		try {
			// The old session id must now be refused by the server.
			NetUtil.getUrlJsonData(app.getCtServerCvUrl() + "&cvId=1002&itemId=1&usessionid=" + sid2, null, app, 0);
			throw new AssertionError("old session still valid");
		} catch (AppRuntimeException e) {
			assertEquals("登录超时，请重新登录", e.getMessage());
		}

		// logged out, no saved password: the error dialog leads to the login screen (item 1 is cached)
		CvActivity cv = openCv(new Intent(host, CvActivity.class).putExtra("cvId", "1002").putExtra("itemId", "2"));
		AlertDialog err = latestDialog();
		assertEquals("尚未登录，请重新登录", message(err));
		click(err, DialogInterface.BUTTON_POSITIVE);
		Intent toLogin = shadowOf(cv).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// "refresh" makes the login screen reload the page that asked once login succeeds.
		assertEquals("refresh", toLogin.getStringExtra("returnurl"));
	}

	@Test
	public void autologinExtraSignsInOnceNotOnEachResume() throws Exception {
		Intent it = new Intent(host(), LoginActivity.class).putExtra("username", "zhangsan")
				.putExtra("password", "bad").putExtra("autologin", "1");
		// The autologin extra makes the screen sign in at setup with the given name and password.
		org.robolectric.android.controller.ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, it).setup();
		await(() -> !CtAutoLoginHelper.isAutoLoginInProgress());
		AlertDialog failed = latestDialog();
		assertEquals("用户名或密码错误", message(failed));
		// Pausing and resuming must not start a second login. The same dialog instance still being
		// the latest proves no new one appeared.
		c.pause().resume(); // back after the failed login: no second login
		await(() -> !CtAutoLoginHelper.isAutoLoginInProgress());
		assertTrue(failed == latestDialog());
	}

	@Test
	public void gotoUrlDispatchesEachKindOfUrl() throws Exception {
		Activity host = host();
		app.getUserProps().put("REALNAME", "王五");

		// cv_confirm is filled from the user props and shown as a question. Nothing starts until
		// the positive button is pressed.
		assertTrue(CtUrlHelper.gotoURL(host, null, "act://cv/?cvId=1001&itemId=2&cv_confirm=给{{REALNAME}}打开吗？"));
		AlertDialog confirm = latestDialog();
		assertEquals("给王五打开吗？", message(confirm));
		assertNull(shadowOf(host).getNextStartedActivity());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		Intent it = shadowOf(host).getNextStartedActivity();
		assertEquals(CvActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("2", it.getStringExtra("itemId"));
		// The confirm parameter is removed from the extras passed on to the target screen.
		assertFalse(it.hasExtra("cv_confirm"));

		assertTrue(CtUrlHelper.gotoURL(host, null, "cmd://toast/?msg=你好"));
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
		assertTrue(CtUrlHelper.gotoURL(host, null, "cmd://toast/?msg={{REALNAME}}"));
		assertEquals("王五", ShadowToast.getTextOfLatestToast());
		openCv(new Intent(host, CvActivity.class)); // no extras: the server's answer, no crash
		assertEquals("界面不存在：cv=0", message(latestDialog()));
		assertTrue(CtUrlHelper.gotoURL(host, null, "nop://"));
		// A plain http URL is handed off as an intent carrying that URL as its data.
		assertTrue(CtUrlHelper.gotoURL(host, null, "http://127.0.0.1:18080/a.html"));
		assertEquals("http://127.0.0.1:18080/a.html", shadowOf(host).getNextStartedActivity().getDataString());
		// The [[...]] block keeps the inner & so the full page URL reaches ShowWebView.
		assertTrue(CtUrlHelper.gotoURL(host, null, "app://web/?url=[[http://127.0.0.1:18080/h.html?a=1&b=2]]&title=帮助"));
		it = shadowOf(host).getNextStartedActivity();
		assertEquals(ShowWebView.class.getName(), it.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/h.html?a=1&b=2", it.getStringExtra("url"));
		// An unknown scheme returns false and shows a toast naming the URL.
		assertFalse(CtUrlHelper.gotoURL(host, null, "foo://bar"));
		assertEquals("不支持的URL：foo://bar", ShadowToast.getTextOfLatestToast());

		// cv_tip shows its text first. The URL's own action, a toast here, runs only after the
		// positive button is pressed.
		assertTrue(CtUrlHelper.gotoURL(host, null, "cmd://alert/?msg=x&cv_tip=先看提示"));
		AlertDialog tip = latestDialog();
		assertEquals("先看提示", message(tip));
		click(tip, DialogInterface.BUTTON_POSITIVE);
		assertEquals("x", ShadowToast.getTextOfLatestToast());

		// checkLogin while logged out: 1 -> login screen returning to the url; 3 -> "暂不登录" runs it anyway
		String url = "act://cv/?cvId=1001&checkLogin=1";
		// With checkLogin=1 while logged out, the positive button opens the login screen with the
		// whole URL as returnurl.
		assertTrue(CtUrlHelper.gotoURL(host, null, url));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		it = shadowOf(host).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(url, it.getStringExtra("returnurl"));
		// With checkLogin=3, the neutral button runs the URL without logging in, and checkLogin is
		// removed from the extras.
		assertTrue(CtUrlHelper.gotoURL(host, null, "act://cv/?cvId=1001&checkLogin=3"));
		click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		it = shadowOf(host).getNextStartedActivity();
		assertEquals("1001", it.getStringExtra("cvId"));
		assertFalse(it.hasExtra("checkLogin"));
	}

	@Test
	public void cellViewShowsDataListImagesRunsTagsAndReturns() throws Exception {
		// The detail view opened later needs a login.
		login("zhangsan", "123456");
		assertFalse(NetUtil.netLogs.toString().contains("password=")); // sent in the form body
		Activity host = host();
		assertTrue(CtUrlHelper.gotoURL(host, null, "act://cv/?cvId=1001&cacheExpireTm=HOUR"));
		Intent start = shadowOf(host).getNextStartedActivity();
		// The log size before opening lets the test confirm later that the first open made
		// requests.
		int before = NetUtil.netLogs.size();
		CvActivity act = openCv(start);

		assertEquals("本周资讯", ((TextView) act.findViewById(R.id.middle_title)).getText().toString());
		assertEquals("三条新消息", ((TextView) act.findViewById(R.id.ct_field_summary)).getText().toString());
		assertEquals("张三，你好", ((TextView) act.findViewById(R.id.ct_greeting)).getText().toString());
		assertEquals("欢迎，张三", ShadowToast.getTextOfLatestToast()); // initcmd
		assertEquals(View.VISIBLE, act.findViewById(R.id.ct_vip).getVisibility()); // LEVEL 2 >= 2
		assertNotNull(((ImageView) act.findViewById(R.id.ct_field_imglogo)).getDrawable());
		ListView list = act.findViewById(R.id.ct_field_news);
		assertEquals(3, list.getAdapter().getCount());
		// Building position 1 gives a real row to inspect, click and then reuse.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("会员活动开始", ((TextView) row.findViewById(R.id.ct_field_title)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.ct_field_imgicon)).getDrawable());
		row.performClick();
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals("1002", detail.getStringExtra("cvId"));
		assertEquals("2", detail.getStringExtra("itemId"));
		((Map<?, ?>) list.getAdapter().getItem(2)).remove("CLICKURL");
		// Item 2 no longer has CLICKURL, and row 1's view is reused for it. performClick returning
		// false shows the old row's link listener was cleared.
		assertFalse(list.getAdapter().getView(2, row, list).performClick()); // reused row: no old link

		act.findViewById(R.id.ct_more).performClick(); // tag URL with {{SUMMARY}}
		Intent more = shadowOf(act).getNextStartedActivity();
		// The tag URL is filled from the view's data, which is why loadingTitle carries SUMMARY's
		// text.
		assertEquals("2", more.getStringExtra("itemId"));
		assertEquals("三条新消息", more.getStringExtra("loadingTitle"));

		// the same view again comes from the cache (no request), refresh asks the server
		int afterFirst = NetUtil.netLogs.size();
		assertTrue(afterFirst > before);
		// cacheExpireTm=HOUR stored the view on the first open. The second open reads it during
		// setup without waiting, and the request count stays the same.
		CvActivity again = Robolectric.buildActivity(CvActivity.class, start).setup().get();
		assertEquals("本周资讯", ((TextView) again.findViewById(R.id.ct_field_title)).getText().toString());
		assertEquals(afterFirst, NetUtil.netLogs.size());
		// Passing true forces a server request, which the growth of the log confirms.
		again.loadData(true);
		await(() -> NetUtil.netLogs.size() > afterFirst);

		// The back press needs both its down and up events.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());

		// the detail (needs login) has a backcmd asking first
		CvActivity det = openCv(detail);
		assertEquals("会员活动开始", ((TextView) det.findViewById(R.id.ct_field_title)).getText().toString());
		// The detail's backcmd shows a question instead of closing. The screen finishes only after
		// the positive button is pressed.
		det.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		det.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = latestDialog();
		assertEquals("确定离开详情吗？", message(ask));
		assertFalse(det.isFinishing());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(det.isFinishing());

		// subMitData posts a form: the field is saved
		final CvHelper[] saved = { null };
		OnCvDataEvent evt = new OnCvDataEvent() {
			public void onDataLoaded(CvHelper cvhlp) { saved[0] = cvhlp; }
			public void onDataError(String message) {}
			public void onDataCanceled() {}
			public void afterFetchData() {}
		};
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("MEMO", "周末再看");
		// The form posts to view 1002, item 3. The view data sent back includes the saved MEMO
		// field.
		CvHelper.subMitData(det, 1002, 3, "", form, "正在保存...", evt);
		await(() -> saved[0] != null);
		assertEquals("周末再看", saved[0].getCurrentDataMap().get("MEMO"));

		// a callback that loads again: the new load runs and its dialog closes
		final int[] loads = { 0 };
		CvHelper h = new CvHelper();
		h.init(host, 1001);
		h.setCvtDataEvt(new OnCvDataEvent() {
			// On the first load the callback starts another load. The test waits for that second
			// load and checks that no progress dialog is left showing.
			public void onDataLoaded(CvHelper cvhlp) { if (++loads[0] == 1) cvhlp.refreshData(1); }
			public void onDataError(String message) {}
			public void onDataCanceled() {}
			public void afterFetchData() {}
		});
		h.loadData(1);
		await(() -> loads[0] == 2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
