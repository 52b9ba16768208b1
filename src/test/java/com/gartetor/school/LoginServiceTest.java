/*
 * Checks that a saved account starts offline at launch, and that the login service then logs it in
 * once a connectivity broadcast arrives.
 */
package com.gartetor.school;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gartetor.ui.LogoWenZhouLibrary;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginServiceTest extends LoginAppTest {

	@Test
	public void offlineAccountLogsInAgainWhenTheNetworkComesBack() {
		// Saves card, password, area 200 and school 963, the state an earlier login would leave.
		SaveLoginInfo.saveUserInfo(context, "20130001", "123456", 200, 963);
		Robolectric.buildActivity(LogoWenZhouLibrary.class).setup();
		assertEquals(SaveLoginInfo.LOGIN_OFFLINE, SaveLoginInfo.getMode(context));
		Intent service = shadowOf((Application) context).getNextStartedService();
		assertEquals(LoginService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(LoginService.class, service).create();
		// The connectivity change is the only trigger sent; the mode is then awaited until it
		// turns online.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> SaveLoginInfo.getMode(context) == SaveLoginInfo.LOGIN_ONLINE);
		assertEquals("20130001", SaveLoginInfo.getUsername(context));
	}
}
