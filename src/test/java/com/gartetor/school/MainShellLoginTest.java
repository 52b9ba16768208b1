/*
 * Checks the two ways the home screen sends a user to log in. A tap on the header opens the login,
 * after which the header shows the account. A menu item asks a guest to log in first and opens its
 * own screen only once the login result comes back.
 */
package com.gartetor.school;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.ApplicationConfig;
import com.gartetor.R;
import com.gartetor.ui.MainActivity;
import com.gartetor.ui.settings.ScannedRecordsActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainShellLoginTest extends LoginAppTest {

	@Test
	public void headerOpensTheLoginAndThenShowsTheAccount() {
		ActivityController<MainActivity> controller = start();
		MainActivity main = controller.get();
		main.findViewById(R.id.header).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The header opens the login by action, not by class, which is why login resolves it.
		assertEquals(ApplicationConfig.SelectSchoolOrLogin, intent.getAction());
		Activity login = login(intent, "20130001", "123456");
		waitFor(() -> login.isFinishing());
		// The header is refreshed by a pause and resume, as on a return from the login.
		controller.pause().resume();
		assertEquals("张三", ((TextView) main.findViewById(R.id.userAccount)).getText().toString());
		assertEquals("zhangsan@wzlib.example", ((TextView) main.findViewById(R.id.userEmail)).getText().toString());
	}

	@Test
	public void guestIsAskedToLogInFirstAndTheParkedScreenOpensAfter() {
		MainActivity main = start().get();
		// Item 1 of the bottom menu needs a login, so a guest is shown a confirm dialog.
		shadowOf((ListView) main.findViewById(R.id.bottom_sliding_tab)).performItemClick(1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the positive button's click run before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		Activity login = login(forResult.intent, "20130001", "123456");
		waitFor(() -> login.isFinishing());
		// Handing back RESULT_OK makes the home open the screen it parked, ScannedRecordsActivity.
		shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, null);
		assertEquals(ScannedRecordsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
