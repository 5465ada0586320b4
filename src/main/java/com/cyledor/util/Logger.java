/*
 * Static logging helpers over android.util.Log under one tag. d and i check the debuggable flag
 * before writing. Both e overloads always write, and the two-argument one uses the caller's own
 * tag.
 */
package com.cyledor.util;

import android.util.Log;

/**
 * The game shell's log, under one tag. d and i write only while debuggable; e always writes.
 */
public class Logger {
	private static final String TAG = "SuperStar";

	/**
	 * Read by d and i on every call; nothing in this class changes it.
	 */
	private static boolean debuggable = true;

	public static boolean isDebuggable() {
		return debuggable;
	}

	public static void d(String msg) {
		if (debuggable) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String msg) {
		if (debuggable) {
			Log.i(TAG, msg);
		}
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
