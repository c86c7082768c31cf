/*
 * Stand-in for the WiFi analytics SDK's WKConfig (com.wifi.openapi, not part of this tree): init
 * records the app id and channel it gets (no analytics service exists here, so the record is the log).
 */
package com.wifi.openapi;

import android.content.Context;
import android.util.Log;

public class WKConfig {

	public static void init(Context ctx, String appId, String aesKey, String aesIv, String md5Key, String channel) {
		Log.d("WKConfig", String.format("init appId=%s channel=%s", appId, channel));
	}
}
