package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the social sign-in/share SDK. There is no sign-in service here: login signs in at
 * once with a new local token and no user name, logout and share reach nobody.
 */
public class RennClient {

	public interface LoginListener {
		void onLoginSuccess(String username, String token);
	}

	private static RennClient instance;

	public static synchronized RennClient getInstance(Context context) {
		if (instance == null) {
			instance = new RennClient();
		}
		return instance;
	}

	public void login(Activity activity, LoginListener listener) {
		listener.onLoginSuccess("", UUID.randomUUID().toString());
	}

	public void logout() {
	}

	public void share(String token, String text) {
	}
}
