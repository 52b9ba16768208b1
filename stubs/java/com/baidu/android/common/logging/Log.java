package com.baidu.android.common.logging;

/**
 * Stand-in for the push service SDK's logger: writes to the Android log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
