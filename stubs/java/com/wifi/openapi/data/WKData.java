/*
 * Stand-in for the WiFi analytics SDK's WKData (com.wifi.openapi.data, not part of this tree):
 * records page starts and ends in the log, with how long the page was shown.
 */
package com.wifi.openapi.data;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WKData {
	private static final Map<String, Long> pageStarts = new ConcurrentHashMap<String, Long>();

	public static void onPageStart(String page) {
		pageStarts.put(page, SystemClock.elapsedRealtime());
		Log.d("WKData", "page start " + page);
	}

	public static void onPageEnd(String page) {
		Long start = pageStarts.remove(page);
		long shown = start == null ? 0 : SystemClock.elapsedRealtime() - start;
		Log.d("WKData", String.format("page end %s after %d ms", page, shown));
	}
}
