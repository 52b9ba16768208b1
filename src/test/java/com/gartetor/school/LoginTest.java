/*
 * Covers the login screen's outcomes for cards 20130001 to 20130003. A right card saves the
 * account and loads its apps. An empty card is stopped with a toast, and a wrong password shows
 * the server's message. Accounts missing a phone or an email must complete them in a dialog before
 * the login ends.
 */
package com.gartetor.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.gartetor.R;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.RssCollectionsInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends LoginAppTest {

	@Test
	public void rightCardLogsInSavesTheAccountAndLoadsTheUsersApps() {
		Activity activity = login("20130001", "123456");
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(SaveLoginInfo.LOGIN_ONLINE, SaveLoginInfo.getMode(context));
		assertEquals("20130001", SaveLoginInfo.getUsername(context));
		assertEquals("zhangsan@wzlib.example", SaveLoginInfo.getEmail(context));
		assertEquals("张三", SaveLoginInfo.getName(context));
		// The user's apps arrive after the screen has finished, so their presence is awaited.
		waitFor(() -> hasApp("9101"));
	}

	/**
	 * Searches the collections stored for school 963 and card 20130001, with types 0 and 10, for
	 * one with this site id.
	 */
	private boolean hasApp(String id) {
		for (RssCollectionsInfo info : SqliteCollectionsDao.getInstance(context).getByTypeAndOwner(new int[] { 0, 10 }, 963, "20130001")) {
			if (info.getSiteId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void wrongPasswordShowsTheServersErrorAndEmptyCardSendsNothing() {
		// The empty card is caught before any request: a toast appears and no dialog.
		Activity activity = login("", "123456");
		assertEquals("用户名不能为空", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) activity.findViewById(R.id.etAccount)).setText("20130001");
		((EditText) activity.findViewById(R.id.etPassword)).setText("654321");
		activity.findViewById(R.id.btnLogin).performClick();
		// The error comes back as an alert dialog, and its message is compared word for word.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("借阅证用户名或密码输入有误", shadowOf(dialog).getMessage().toString());
		assertEquals(SaveLoginInfo.UNLOGIN, SaveLoginInfo.getMode(context));
		// A failed login leaves the screen open and the mode at UNLOGIN.
		assertTrue(!activity.isFinishing());
	}

	/** Logs in as 20130002, who has neither phone nor email, and completes them with this phone. */
	private Activity completeLisi(String phone) {
		Activity activity = login("20130002", "123456");
		// The completion dialog appears after the login reply; it must be both created and
		// showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.info_phone)).setText(phone);
		((EditText) dialog.findViewById(R.id.info_mail)).setText("lisi@wzlib.example");
		dialog.findViewById(R.id.btn_complete).performClick();
		return activity;
	}

	@Test
	public void accountWithoutPhoneAndEmailCompletesThemThenLogsIn() {
		Activity activity = completeLisi("13800000002");
		waitFor(() -> activity.isFinishing());
		assertEquals(SaveLoginInfo.LOGIN_ONLINE, SaveLoginInfo.getMode(context));
		assertEquals("lisi@wzlib.example", SaveLoginInfo.getEmail(context));
		// The phone is stored as a number, so its digits read back as a long.
		assertEquals(13800000002L, SaveLoginInfo.getPhoneNumber(context));
	}

	@Test
	public void completionWithASeparatedPhoneShowsTheServersError() {
		// The dashed phone is not accepted: an alert shows, and the login stays UNLOGIN with the
		// screen open.
		Activity activity = completeLisi("138-0000-0002");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("手机号输入有误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(SaveLoginInfo.UNLOGIN, SaveLoginInfo.getMode(context));
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void accountWithoutEmailCompletesItThenLogsIn() {
		Activity activity = login("20130003", "123456");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog comes prefilled with the phone the account already has, so only the email
		// needs typing.
		assertEquals("13800000003", ((EditText) dialog.findViewById(R.id.info_phone)).getText().toString());
		((EditText) dialog.findViewById(R.id.info_mail)).setText("wangwu@wzlib.example");
		dialog.findViewById(R.id.btn_complete).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals("wangwu@wzlib.example", SaveLoginInfo.getEmail(context));
	}
}
