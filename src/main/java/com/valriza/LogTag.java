/*
 * Thin wrapper over android.util.Log with one fixed tag and printf-style formatting. debug, info
 * and verbose write only when Log.isLoggable allows that level for the tag, while warn and error
 * always write. Each call holds mLock while it formats and writes.
 */
package com.valriza;

import android.os.Process;
import android.util.Log;

public class LogTag {
	private static final String TAG = "ValriZa";

	private static final Object mLock = new Object();

	public static void debug(String format, Object... args) {
		synchronized (mLock) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, logFormat(format, args));
			}
		}
	}

	/**
	 * Passes a null cause, so the Throwable overload does the work.
	 */
	public static void error(String format, Object... args) {
		error(format, null, args);
	}

	public static void error(String format, Throwable cause, Object... args) {
		synchronized (mLock) {
			Log.e(TAG, errorFormat(format, args), cause);
		}
	}

	/**
	 * Formats like logFormat but without the thread id prefix; a bad format string yields an empty
	 * message.
	 */
	private static synchronized String errorFormat(String fmt, Object... args) {
		String s = "";
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof String[]) {
					args[i] = prettyArray((String[]) args[i]);
				}
			}
			s = String.format(fmt, args);
		} catch (Exception e) {
		}

		return s;

	}

	public static void info(String format, Object... args) {
		synchronized (mLock) {
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, logFormat(format, args));
			}
		}

	}

	/**
	 * Replaces String[] arguments in place with readable text, then prefixes the calling thread
	 * id, e.g. "[1234] msg". If formatting throws, the message is empty.
	 */
	private static synchronized String logFormat(String fmt, Object... args) {
		String s = "";
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof String[]) {
					args[i] = prettyArray((String[]) args[i]);
				}
			}
			s = String.format(fmt, args);
			return "[" + Process.myTid() + "] " + s;

		} catch (Exception e) {
			// do nothing here...we dont' worry about it
		}

		return s;

	}

	/**
	 * Joins elements with ", " inside brackets, e.g. {"a","b"} gives "[a, b]"; an empty array
	 * gives "[]".
	 */
	private static synchronized String prettyArray(String[] array) {
		if (array.length == 0) {
			return "[]";
		}

		StringBuilder sb = new StringBuilder("[");
		int last = array.length - 1;
		int index;

		for (index = 0; index < last; index++) {
			sb.append(array[index]).append(", ");
		}
		sb.append(array[index]).append("]");

		return sb.toString();
	}

	public static void verbose(String format, Object... args) {
		synchronized (mLock) {
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, logFormat(format, args));
			}
		}

	}

	public static void warn(String format, Object... args) {
		synchronized (mLock) {
			Log.w(TAG, logFormat(format, args));
		}
	}
}
