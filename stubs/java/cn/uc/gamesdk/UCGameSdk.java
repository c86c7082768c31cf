/*
 * Stand-in for the UC (Ali) game SDK's UCGameSdk (cn.uc.gamesdk, billing, not part of this tree).
 * Events go, on the main thread, to the @Subscribe methods of every registered SDKEventReceiver
 * whose event number and argument count match (numbers as the SDK uses them: 1 init succeeded,
 * 2 init failed, 7 paid, 8 pay failed, 15 exit). No payment service exists here, so every payment
 * answers unpaid (event 8).
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
	private static final String TAG = "UCGameSdk";
	private static UCGameSdk sdk;
	private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<SDKEventReceiver>();

	public static synchronized UCGameSdk defaultSdk() {
		if (sdk == null) {
			sdk = new UCGameSdk();
		}
		return sdk;
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver) {
		if (receiver != null && !receivers.contains(receiver)) {
			receivers.add(receiver);
		}
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
		receivers.remove(receiver);
	}

	public void initSdk(Activity act, SDKParams params) throws AliLackActivityException {
		if (act == null) {
			throw new AliLackActivityException();
		}
		if (params == null || params.get("gameParams") == null) {
			deliver(2, "gameParams missing");
		} else {
			deliver(1);
		}
	}

	public void pay(Activity act, SDKParams params) throws AliLackActivityException {
		if (act == null) {
			throw new AliLackActivityException();
		}
		String order = String.valueOf(params.get("cp_order_id"));
		Log.d(TAG, String.format("pay %s %s for order %s", params.get("product_name"), params.get("order_amount"), order));
		deliver(8, "unpaid: " + order);
	}

	public void exit(Activity act, SDKParams params) throws AliLackActivityException {
		if (act == null) {
			throw new AliLackActivityException();
		}
		deliver(15, "exit");
	}

	private void deliver(final int event, final Object... args) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (SDKEventReceiver receiver : receivers) {
					for (Method m : receiver.getClass().getDeclaredMethods()) {
						Subscribe sub = m.getAnnotation(Subscribe.class);
						if (sub != null && sub.event() == event && m.getParameterTypes().length == args.length) {
							try {
								m.setAccessible(true);
								m.invoke(receiver, args);
							} catch (Exception e) {
								Log.e(TAG, "event " + event + " failed", e);
							}
						}
					}
				}
			}
		});
	}
}
