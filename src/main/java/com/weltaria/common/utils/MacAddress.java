/*
 * Reads the wireless adapter's MAC address through the application context's WifiManager; a null
 * info or address, or any exception on the way, gives an empty string instead.
 */
package com.weltaria.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 取设备的 MAC 地址（无线网卡），取不到时返回空串
 */
public class MacAddress {
	public static String getMac(Context ctx) {
		try {
			WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) return info.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
