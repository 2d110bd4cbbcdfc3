/*
 * Static wrappers over android.util.Log that write only when AppConfig.loggingEnabled is true and
 * both tag and message are non-null, so callers need no guards of their own.
 */
package com.elvatro;

import android.util.Log;

public class DebugLog {
	public static void logVerbose(String tag, String message) {
		if (AppConfig.loggingEnabled) {
			if (tag != null && message != null) {
				Log.v(tag, message);
			}
		}
	}
	
	public static void logDebug(String tag, String message) {
		if (AppConfig.loggingEnabled) {
			if (tag != null && message != null) {
				Log.d(tag, message);
			}
		}
	}
	
	public static void logError(String tag, String message) {
		if (AppConfig.loggingEnabled) {
			if (tag != null && message != null) {
				Log.e(tag, message);
			}
		}
	}
	
	/**
	 * Only tag and message are null-checked, and the throwable is passed to Log as given.
	 */
	public static void logDebugThrowable(String tag, String message, Throwable e) {
		if (AppConfig.loggingEnabled) {
			if (tag != null && message != null) {
				Log.d(tag, message, e);
			}
		}
	}

	public static void logErrorThrowable(String tag, String message, Throwable e) {
		if (AppConfig.loggingEnabled) {
			if (tag != null && message != null) {
				Log.e(tag, message, e);
			}
		}
	}
}
