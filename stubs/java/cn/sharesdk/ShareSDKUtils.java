/*
 * Stand-in for ShareSDK's Cocos2d-x bridge ShareSDKUtils (cn.sharesdk, not part of this tree):
 * prepare and the SSO switch; the stand-in platforms never use SSO, so both only log.
 */
package cn.sharesdk;

import android.util.Log;

public class ShareSDKUtils {

	public static void prepare() {
		Log.d("ShareSDKUtils", "prepare");
	}

	public static void disableSSOWhenAuthorize(boolean disable) {
		Log.d("ShareSDKUtils", "disableSSOWhenAuthorize " + disable);
	}
}
