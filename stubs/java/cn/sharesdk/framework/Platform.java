/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework, not part of this tree). A platform is
 * named, numbered as ShareSDK numbers it, and has a client app. Sign-in (showUser) answers an
 * error on the main thread: MobSDK not initialised, the client app not installed, or, when it is
 * installed, no authorisation service reachable (none exists here).
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private PlatformActionListener listener;

	public abstract String getName();

	public abstract int getId();

	/** Package name of the platform's client app. */
	public abstract String getClientPackage();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public boolean isClientValid(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo(getClientPackage(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void showUser(String account) {
		Context ctx = MobSDK.getContext();
		final String reason;
		if (ctx == null) {
			reason = "MobSDK not initialised";
		} else if (!isClientValid(ctx)) {
			reason = getName() + " client not installed";
		} else {
			reason = getName() + " authorization service unreachable";
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(Platform.this, ACTION_USER_INFOR, new Throwable(reason));
				}
			}
		});
	}
}
