package com.weltaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Reads what the game's native stand-in (stubs/jni/appjni.c) recorded: the last arguments of each
 * native callback, as text joined by '|' (byte arrays as lowercase hex).
 */
public class NativeCalls {

	/** The last arguments of callback `name`, or null when it was never called. */
	public static native String last(String name);

	/** Runs the main looper until cond holds (background threads and the GL thread may answer). */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (!cond.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}

	/** Waits until callback `name` was last called with `args`. */
	public static void waitForCall(String name, String args) throws InterruptedException {
		try {
			waitFor(() -> args.equals(last(name)));
		} catch (AssertionError e) {
			throw new AssertionError(name + ": expected <" + args + "> but was <" + last(name) + ">");
		}
	}
}
