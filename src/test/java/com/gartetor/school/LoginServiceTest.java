package com.gartetor.school;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginServiceTest extends LoginAppTest {

	@Test
	public void offlineAccountLogsInAgainWhenTheNetworkComesBack() {
		SaveLoginInfo.saveUserInfo(context, "20130001", "123456", 200, 963);
		SaveLoginInfo.saveMode(context, SaveLoginInfo.LOGIN_OFFLINE);
		Robolectric.buildService(LoginService.class).create();
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> SaveLoginInfo.getMode(context) == SaveLoginInfo.LOGIN_ONLINE);
		assertEquals("20130001", SaveLoginInfo.getUsername(context));
	}
}
