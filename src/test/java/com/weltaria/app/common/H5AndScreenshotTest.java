/*
 * Robolectric tests that drive H5Bulider's hot update against the stub server and ScreenshotUtil's
 * capture. Each H5 test points the static HOT_PATCH_URL at a stub endpoint and calls initAndUpdate
 * with an AppInfo whose paths live under the app's files dir. It then polls the main looper until
 * the page file shows the expected text or time runs out. Results are read back from the page file
 * and from the info object's upgrade state.
 */
package com.weltaria.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.weltaria.app.HostDobestApp;
import com.weltaria.app.common.html.H5Bulider;
import com.weltaria.app.common.screenshot.ScreeshotResult;
import com.weltaria.app.common.screenshot.ScreenshotUtil;
import com.weltaria.common.R;
import com.weltaria.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** H5 hot update and screenshot share. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostDobestApp.class)
public class H5AndScreenshotTest {

	/** The caller's own app info, as an app using H5Bulider supplies it. */
	static class AppInfo extends AppBaseInfoParent {
		/**
		 * Only the context, app id and the two save directories carry values; the URL and setting
		 * getters return empty strings.
		 */
		public Context getContext() { return RuntimeEnvironment.getApplication(); }
		public String getAppId() { return "1001"; }
		public String getFindUrl() { return ""; }
		public String getMineUrl() { return ""; }
		public String getOldSetting() { return ""; }
		public String getZipPath() { return getContext().getFilesDir() + "/save_zip/"; }
		public String getDocumentPath() { return getContext().getFilesDir() + "/save_document/"; }
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Gives up silently after 100 rounds of a 100 ms idle plus a 50 ms sleep, so callers assert
	 * after it. When the text is never expected to appear, it serves as a fixed wait.
	 */
	private static void waitFor(File f, String text) throws Exception {
		for (int i = 0; i < 100 && !(f.exists() && read(f).contains(text)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	@Test
	public void h5FirstInstallUnzipsBundledThenHotUpdates() throws Exception {
		StubServer.ensureStarted();
		AppBaseInfoParent.HOT_PATCH_URL = "http://" + StubServer.ADDR + "/HotPatchServer/hotpatch/quary.do";
		AppInfo info = new AppInfo();
		RequestQueue queue = Volley.newRequestQueue(info.getContext());
		File index = new File(info.getDocumentPath(), "index.html");

		H5Bulider.initAndUpdate(info.getContext(), info, queue);
		// The bundled page is unzipped first, then the server's version 3 replaces it. The stored
		// upgrade version becomes "3" and the first-install flag clears.
		waitFor(index, "version 3");
		assertFalse(info.isFirstInstall());
		assertEquals("3", info.getLastUpver());
		assertTrue(read(index).contains("H5 version 3"));

		// up to date now: the server lists nothing, the page stays
		Files.write(index.toPath(), "local".getBytes());
		H5Bulider.initAndUpdate(info.getContext(), info, queue);
		// Waits the full time, because "local" never holds the text; the check below proves the
		// second update left the page alone.
		waitFor(index, "version 3");
		assertEquals("local", read(index));
	}

	@Test
	public void h5ServerErrorKeepsBundledPage() throws Exception {
		StubServer.ensureStarted();
		// The query to this endpoint fails, so only the bundled page can appear.
		AppBaseInfoParent.HOT_PATCH_URL = "http://" + StubServer.ADDR + "/HotPatchServer/hotpatch/none.do";
		AppInfo info = new AppInfo();
		File index = new File(info.getDocumentPath(), "index.html");
		H5Bulider.initAndUpdate(info.getContext(), info, Volley.newRequestQueue(info.getContext()));
		// A fixed wait, as version 3 never arrives; the bundled page stays and the upgrade version
		// stays "1".
		waitFor(index, "version 3");
		assertTrue(index.exists());
		assertFalse(read(index).contains("version 3"));
		assertEquals("1", info.getLastUpver());
	}

	@Test
	public void h5FailedZipIsFetchedAgainLater() throws Exception {
		StubServer.ensureStarted();
		AppBaseInfoParent.HOT_PATCH_URL = "http://" + StubServer.ADDR + "/HotPatchServer/hotpatch/quary.do";
		AppInfo info = new AppInfo();
		RequestQueue queue = Volley.newRequestQueue(info.getContext());
		// Counts finished requests through the queue's listener; a one-element array lets the
		// lambda write the count.
		final int[] finished = new int[1];
		queue.addRequestFinishedListener(r -> finished[0]++);
		// a server that offers version 4 and has no zip for it
		File data = StubServer.dataDir, stale = Files.createTempDirectory("hotpatch").toFile();
		new File(stale, "hotpatch").mkdir();
		Files.write(new File(stale, "hotpatch/current.properties").toPath(), "upver=4\nzip=war_4.zip\n".getBytes());
		// Points the stub at the temp dir so the query offers version 4 with no zip behind it. It
		// is restored in finally so later tests see the real data.
		StubServer.dataDir = stale;
		try {
			H5Bulider.initAndUpdate(info.getContext(), info, queue);
			// Waits for two finished requests rather than for a page change that never comes.
			for (int i = 0; i < 100 && finished[0] < 2; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
		} finally {
			StubServer.dataDir = data;
		}
		assertEquals("1", info.getLastUpver());
		// the next request still asks for the old version and gets the update
		File index = new File(info.getDocumentPath(), "index.html");
		H5Bulider.initAndUpdate(info.getContext(), info, queue);
		waitFor(index, "version 3");
		assertEquals("3", info.getLastUpver());
	}

	@Test
	public void screenshotAddsFooterWritesPngAndShares() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] offUiThread = new boolean[1];
		// Records whether any draw ran off the main looper, which the last assert rules out.
		TextView view = new TextView(act) {
			public void draw(Canvas canvas) {
				offUiThread[0] |= Looper.myLooper() != Looper.getMainLooper();
				super.draw(canvas);
			}
		};
		view.setText("score 42");
		// Laid out by hand at 300x200 because the view is never attached to a window; the bitmap
		// width and base height come from this size.
		view.layout(0, 0, 300, 200);
		final String[] got = new String[1];
		ScreenshotUtil.shotWithTimestamp(act, view, null, new ScreeshotResult() {
			public void failed() { got[0] = "failed"; }
			public void success(String path) { got[0] = path; }
		}, R.drawable.app_icon, R.string.app_name);
		// Polls up to 100 times, advancing 600 ms each, until success or failed sets got.
		for (int i = 0; i < 100 && got[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			Thread.sleep(20);
		}
		File png = new File(got[0]);
		// The name is Screenshot plus a 14-digit timestamp, and the file sits in the cache dir
		// that ScreenshotUtil reports.
		assertTrue(png.getName().matches("Screenshot\\d{14}\\.png"));
		assertEquals(ScreenshotUtil.getImageCacheSDPath(act), png.getParent());
		Bitmap b = BitmapFactory.decodeFile(png.getPath());
		assertEquals(300, b.getWidth());
		// The footer with icon and app name adds 180 dp below the view: 200 px plus 180 dp
		// converted at the test density.
		assertEquals(200 + com.weltaria.common.utils.CommonUtil.dip2px(act, 180), b.getHeight());
		assertFalse(offUiThread[0]);
	}
}
