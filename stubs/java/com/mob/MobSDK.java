/*
 * Stand-in for MobSDK (com.mob, the base of ShareSDK, not part of this tree): init keeps the
 * application context and the app key, which the ShareSDK stand-ins need.
 */
package com.mob;

import android.content.Context;
import android.util.Log;

public class MobSDK {
	private static Context context;

	public static void init(Context ctx, String appKey, String appSecret) {
		context = ctx.getApplicationContext();
		Log.d("MobSDK", "init appKey=" + appKey);
	}

	public static Context getContext() {
		return context;
	}
}
