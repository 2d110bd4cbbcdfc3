package com.elvatro;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main looper or on a new named thread.
 */
public class MainThreadRunner {

	public static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Runs at once when called on the main thread, otherwise posts to it.
	 */
	public static void run(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			post(runnable);
		}
	}

	public static void runDelayed(Runnable runnable, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}

	public static void startThread(Runnable runnable, String name) {
		new Thread(runnable, name).start();
	}
}
