package com.elnoren.util;

import android.app.Activity;

/**
 * Stand-in for the launcher host that can hand the reader its signed-in user. There is no
 * such host here, so no user is handed over and the reader takes the user from its intent.
 */
public class LauncherProvider {

	public static String getLauncherUser(Activity activity) {
		return null;
	}
}
