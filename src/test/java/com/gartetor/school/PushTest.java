/*
 * Follows push client registration through flags kept in push preferences, each of which must
 * reach 1: one after start, one after login and one after logout.
 */
package com.gartetor.school;

import com.baidu.push.PushSharedPreferences;
import com.gartetor.R;
import com.gartetor.ui.settings.LoginInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends LoginAppTest {

	@Test
	public void loginRegistersThePushClientAndLogoutCancelsIt() {
		start();
		waitFor(() -> PushSharedPreferences.getInt(context, "first_add_client_state") == 1);
		login("20130001", "123456");
		waitFor(() -> PushSharedPreferences.getInt(context, "add_client_state") == 1);
		Robolectric.buildActivity(LoginInfoActivity.class).setup().get().findViewById(R.id.btnLogout).performClick();
		waitFor(() -> PushSharedPreferences.getInt(context, "cancel_client_state") == 1);
	}
}
