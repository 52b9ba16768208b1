package com.gartetor.util;

import android.util.Patterns;

/**
 * Checks on text.
 */
public class StringHelper {

	/** Whether the text is a web address. */
	public static boolean isValidateUrl(String url) {
		return url != null && Patterns.WEB_URL.matcher(url).matches();
	}
}
