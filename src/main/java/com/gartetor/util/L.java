/*
 * Thin wrappers over android.util.Log; the one-argument i, assertNull and the formatting e use the
 * fixed tag, the others take the caller's tag.
 */
package com.gartetor.util;

import android.util.Log;

/**
 * 日志
 */
public class L {

	private static final String TAG = "gartetor";

	public static void i(String msg) {
		// String.valueOf lets a null message be logged as the text "null".
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable tr) {
		Log.i(tag, String.valueOf(msg), tr);
	}

	/** Logs msg as an error when obj is null. */
	public static void assertNull(String msg, Object obj) {
		if (obj == null) {
			Log.e(TAG, msg);
		}
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * A call with exactly two String arguments resolves to e(tag, msg) above, not to this
	 * formatting form.
	 */
	public static void e(String format, Object... args) {
		Log.e(TAG, String.format(format, args));
	}
}
