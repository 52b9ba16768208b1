/*
 * Checks the account screen reached after a login. It covers which fields can be edited, how an
 * edit is saved both locally and on the server and then announced by broadcast, and how a phone
 * with separators is stored. It also checks that logout returns the app to the guest state while
 * the home grid follows whoever is logged in.
 */
package com.gartetor.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.gartetor.R;
import com.gartetor.WebInterfaces;
import com.gartetor.ui.HomeGridTest;
import com.gartetor.ui.MainActivity;
import com.gartetor.ui.settings.LoginInfoActivity;
import com.gartetor.util.JsonParser;
import com.gartetor.widget.ScrollPagerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountTest extends LoginAppTest {

	/**
	 * Each info row is a layout holding an editInfo field, so the row id picks which field is
	 * meant.
	 */
	private EditText field(Activity activity, int row) {
		return (EditText) activity.findViewById(row).findViewById(R.id.editInfo);
	}

	@Test
	public void editableFieldsAreSavedOnTheServerAndTheHeaderIsTold() {
		Activity login = login("20130004", "123456");
		waitFor(() -> login.isFinishing());
		Activity activity = Robolectric.buildActivity(LoginInfoActivity.class).setup().get();
		assertEquals("zhaoliu@wzlib.example", field(activity, R.id.infoEmail).getText().toString());
		activity.findViewById(R.id.btnEdit).performClick();
		// After Edit, the name stays locked while the email opens for typing.
		assertFalse(field(activity, R.id.infoName).isEnabled());
		assertTrue(field(activity, R.id.infoEmail).isEnabled());
		field(activity, R.id.infoEmail).setText("zl@wzlib.example");
		activity.findViewById(R.id.btnSubmit).performClick();
		// The save is awaited through the stored email instead of being asserted at once.
		waitFor(() -> "zl@wzlib.example".equals(SaveLoginInfo.getEmail(context)));
		// The first broadcast sent announces the changed email to any listener.
		Intent broadcast = shadowOf((Application) context).getBroadcastIntents().get(0);
		assertEquals("email_modify_success", broadcast.getAction());
		// Logging in again with the same card at school 963 must return the new email, which shows
		// it reached the server and not only local storage.
		String loginUrl = String.format(WebInterfaces.LOGIN_PARAM, 963, "20130004", "123456");
		assertEquals("zl@wzlib.example", JsonParser.getLoginResultInfo(loginUrl).getEmail());
	}

	@Test
	public void aPhoneWithDashesIsSavedAsNoPhone() {
		Activity login = login("20130005", "123456");
		waitFor(() -> login.isFinishing());
		Activity activity = Robolectric.buildActivity(LoginInfoActivity.class).setup().get();
		activity.findViewById(R.id.btnEdit).performClick();
		field(activity, R.id.infoPhone).setText("138-0000-0005");
		activity.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> !shadowOf((Application) context).getBroadcastIntents().isEmpty());
		// The dashed number is not stored as digits; the saved phone reads 0, the same as no
		// phone.
		assertEquals(0, SaveLoginInfo.getPhoneNumber(context));
	}

	@Test
	public void logoutReturnsToGuestAtTheBuiltInSchoolAndTheHomeShowsWhoeverIsLoggedIn() {
		ActivityController<MainActivity> home = start();
		MainActivity main = home.get();
		ScrollPagerView grid = (ScrollPagerView) main.findViewById(R.id.spvSubscriptions);
		waitFor(() -> HomeGridTest.titles(grid).contains("注册读者证"));
		Activity login = login("20130001", "123456");
		waitFor(() -> login.isFinishing());
		// Pausing and resuming the home makes it read the login state again.
		home.pause().resume();
		waitFor(() -> HomeGridTest.titles(grid).contains("我的借阅") && !HomeGridTest.titles(grid).contains("注册读者证"));
		main.findViewById(R.id.header).performClick();
		Activity activity = Robolectric.buildActivity(LoginInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The home is paused before logout so that its resume afterwards mimics a return from the
		// account screen.
		home.pause();
		activity.findViewById(R.id.btnLogout).performClick();
		assertTrue(activity.isFinishing());
		// Logout falls back to guest at school 963, the school LoginAppTest seeds, and keeps no
		// phone.
		assertEquals(SaveLoginInfo.UNLOGIN, SaveLoginInfo.getMode(context));
		assertEquals("guest", SaveLoginInfo.getUsername(context));
		assertEquals(963, SaveLoginInfo.getSchoolId(context));
		assertEquals(0, SaveLoginInfo.getPhoneNumber(context));
		home.resume();
		waitFor(() -> HomeGridTest.titles(grid).contains("注册读者证") && !HomeGridTest.titles(grid).contains("我的借阅"));
		// A second login must flip the grid back, so the switch is checked in both directions.
		Activity again = login("20130001", "123456");
		waitFor(() -> again.isFinishing());
		home.pause().resume();
		waitFor(() -> HomeGridTest.titles(grid).contains("我的借阅") && !HomeGridTest.titles(grid).contains("注册读者证"));
	}
}
