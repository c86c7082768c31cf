/*
 * These tests check the helper rules that the networked jobs rely on: URL parameters, placeholder
 * filling, boolean expressions, the app cache and how failures map to AppRuntimeException. Each
 * test runs under Robolectric with StubServer started and the app started the same way
 * NetJobsTest.startApp does, so both classes share one setup path.
 */
package com.weltaria.common.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weltaria.common.ct.login.CtLoginHelper;
import com.weltaria.common.net.HostNetUserApp;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.stubserver.StubServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules the networked jobs rest on: URL parameters, placeholders, expressions, the cache, server errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostNetUserApp.class)
public class CtRulesTest {
	private NetUserApp app;

	/**
	 * Runs before each test. The server must be up and the app started before any call below that
	 * builds a server URL or reads user and global values.
	 */
	@Before
	public void start() throws Exception {
		StubServer.ensureStarted();
		app = NetJobsTest.startApp();
	}

	@Test
	public void urlParamsKeepBlocksAndEncoding() {
		// The [[...]] block keeps its inner & and = inside the single returnurl value, and the '+'
		// in name decodes to a space, giving "张 三".
		String url = "act://cv/?cvId=1&returnurl=[[act://x/?a=1&b=2]]&name=%E5%BC%A0+%E4%B8%89";
		assertEquals("act://x/?a=1&b=2", CtUrlHelper.getUrlParamValue(url, "returnurl"));
		assertEquals("张 三", CtUrlHelper.getUrlParamValue(url, "name"));
		assertNull(CtUrlHelper.getUrlParamValue(url, "none"));
		Map<String, Object> m = CtUrlHelper.getUrlParamMap(url);
		assertEquals("1", m.get("cvId"));
		assertEquals("act://x/?a=1&b=2", m.get("returnurl"));
		// Removing cvId leaves every other parameter exactly as written, including the
		// still-encoded name and the unopened block.
		assertEquals("act://cv/?returnurl=[[act://x/?a=1&b=2]]&name=%E5%BC%A0+%E4%B8%89",
				CtUrlHelper.removeOneUrlParam(url, "cvId"));
		// The value contains & and =, so it only reads back whole if setUrlParamValue protects it,
		// for example by wrapping it as a block.
		String set = CtUrlHelper.setUrlParamValue("app://login/", "returnurl", "act://y/?p=1&q=2");
		assertEquals("act://y/?p=1&q=2", CtUrlHelper.getUrlParamValue(set, "returnurl"));
	}

	@Test
	public void placeholdersComeFromItemThenViewThenUserThenGlobals() {
		// The names are looked up in this order: the item map, the view's current data, paraMap,
		// the user props and then the global params. TITLE is in both the item and the view, so
		// the item wins and the result is "item". MISSING becomes empty, and lowercase {{title}}
		// still finds the item's TITLE.
		CvHelper cv = new CvHelper();
		cv.getCurrentDataMap().put("TITLE", "view");
		cv.getCurrentDataMap().put("NAME", "viewName");
		cv.paraMap = new HashMap<String, Object>();
		cv.paraMap.put("PARAM_X", "param");
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("TITLE", "item");
		app.getUserProps().put("REALNAME", "张三");
		app.setGParamValue("CITY", "a&b");
		String s = "{{TITLE}}|{{NAME}}|{{PARAM_X}}|{{REALNAME}}|{{CITY}}|{{MISSING}}|{{title}}";
		assertEquals("item|viewName|param|张三|a&b||item", CtEnvHelper.checkSpecValueEx(app, s, cv, item, false));
		// With the last argument true, each filled value is URL-encoded, so "a&b" becomes a%26b.
		// With a null view and item, lookup falls through to the user props and globals.
		assertEquals("act://x/?c=a%26b&n=%E5%BC%A0%E4%B8%89",
				CtEnvHelper.checkSpecValueEx(app, "act://x/?c={{CITY}}&n={{REALNAME}}", null, null, true));
		// The outer spaces, the [[ ]] brackets and the spaces inside them are all removed.
		assertEquals("1>0", CtEnvHelper.trimExprVal(" [[ 1>0 ]] "));
	}

	@Test
	public void expressionsCompareNumbersOrTextAndCombine() {
		assertTrue(CtExprHelper.evalExpr("10>9"));          // numbers, not text ("10" < "9")
		assertTrue(CtExprHelper.evalExpr("abc<abd"));
		// The quotes keep the space in 'a b' as part of one text value, and && and ! combine the
		// comparisons.
		assertTrue(CtExprHelper.evalExpr("'a b'==a b && !(2<=1)"));
		// 1.0==1 is true because both sides compare as numbers.
		assertTrue(CtExprHelper.evalExpr("0 || 1.0==1"));
		assertFalse(CtExprHelper.evalExpr("==2"));         // empty value
		assertFalse(CtExprHelper.evalExpr("false"));
		assertFalse(CtExprHelper.evalExpr(""));
		try {
			// An unbalanced parenthesis is an error, not a false result.
			CtExprHelper.evalExpr("(1>0");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void cacheExpiresAndServerUpdatesDropCachedViews() throws Exception {
		// The entry lives 500 ms, so the 600 ms sleep outlasts it.
		app.putToCache("t_rule", "k", "a", "v", 500);
		app.putCommonCache("c", "kept");
		assertEquals("v", app.getFromCache("t_rule", "a"));
		Thread.sleep(600);
		assertNull(app.getFromCache("t_rule", "a"));
		assertEquals("kept", app.getCommonCache("c"));    // 0 = never expires
		assertEquals(Boolean.TRUE, app.executeCacheUrl("cache://t_rule/inited/"));
		app.executeCacheUrl("cache://t_rule/put/?key=b&tp=k&value=x&expireTm=HOUR");
		assertEquals("x", app.executeCacheUrl("cache://t_rule/get/?key=b"));

		// cell view data: mode 1 = cache only, 5 = cache else server (and store)
		String url = app.getCtServerCvUrl() + "&cvId=1001&itemId=1";
		String tp = CvHelper.getCvCacheType(1001);
		// Mode 1 finds nothing before any fetch. Mode 5 then fetches from the server and stores
		// the answer, so the second mode-1 read succeeds.
		assertNull(NetUtil.getUrlJsonDataEx(CvHelper.CV_CACHE_TABLENAME, tp, url, null, app, 60000, 1));
		JSONObject fromServer = NetUtil.getUrlJsonDataEx(CvHelper.CV_CACHE_TABLENAME, tp, url, null, app, 60000, 5);
		assertEquals("本周资讯", fromServer.getString("TITLE"));
		assertNotNull(NetUtil.getUrlJsonDataEx(CvHelper.CV_CACHE_TABLENAME, tp, url, null, app, 60000, 1));

		List<Map<String, Object>> ups = new ArrayList<Map<String, Object>>();
		Map<String, Object> rec = new HashMap<String, Object>();
		rec.put("ID", "7");
		rec.put("CVID", "1001");
		ups.add(rec);
		// An update record naming CVID 1001 removes that view's cached data and saves its ID as
		// lastCacheUpId.
		CtLoginHelper.checkCacheUpdate(ups);
		assertNull(NetUtil.getUrlJsonDataEx(CvHelper.CV_CACHE_TABLENAME, tp, url, null, app, 60000, 1));
		assertEquals("7", app.getSharePrefParamValue("lastCacheUpId", ""));
	}

	@Test
	public void serverAndNetworkErrorsBecomeAppRuntimeExceptions() {
		// Each row holds a URL and the expected start of the error message. The messages are
		// compared by prefix because the connection failure adds detail after the colon.
		String[][] cases = {
				{ app.getCtServerCvUrl() + "&cvId=9999", "界面不存在：cv=9999" },
				{ app.getCtServerUrl() + "nothing.do", "网络访问出错：404" },
				{ "http://127.0.0.1:9/cvData.do?cvId=1", "网络连接失败：" } };
		for (String[] c : cases) {
			try {
				NetUtil.getUrlJsonData(c[0], null, app, 0);
				fail(c[0]);
			} catch (AppRuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
			}
		}
	}
}
