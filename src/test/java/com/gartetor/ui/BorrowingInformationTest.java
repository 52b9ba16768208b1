/*
 * Checks where the main menu's borrowing item leads, depending on how many borrowing links the
 * logged-in card has. One link opens a web viewer directly, several are listed in a personal
 * center, and none gives a toast. A different card covers each case.
 */
package com.gartetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.school.LoginAppTest;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BorrowingInformationTest extends LoginAppTest {

	/** Logs in, taps 借阅信息 in the main menu and hands the loader's result back; returns what the main screen opens next. */
	private Intent borrow(String card) {
		Activity login = login(card, "123456");
		waitFor(login::isFinishing);
		// A new home screen is built after the login, so it reads the account just saved.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf((ListView) main.findViewById(R.id.bottom_sliding_tab)).performItemClick(2);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// startActivityForResult also lands in the plain started list; that copy is dropped so
		// that the call below returns only what the result opens.
		shadowOf(main).getNextStartedActivity();
		BorrowingInformationLoading loading = Robolectric.buildActivity(BorrowingInformationLoading.class, started.intent).setup().get();
		waitFor(loading::isFinishing);
		// The loader's own result code and intent are handed back to the home, which then picks
		// the next screen.
		shadowOf(main).receiveResult(started.intent, shadowOf(loading).getResultCode(), shadowOf(loading).getResultIntent());
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void oneLinkOpensItsPage() {
		Intent intent = borrow("20130001");
		assertEquals(BorrowingInformationWebViewer.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://opac.m.service.example/opac/lend.html", intent.getStringExtra("url"));
		assertEquals("温州图书馆借阅信息", intent.getStringExtra("title"));
	}

	@Test
	public void severalLinksAreListedAndATapOpensOne() {
		Intent intent = borrow("20130004");
		assertEquals(PersonalCenter.class.getName(), intent.getComponent().getClassName());
		PersonalCenter center = Robolectric.buildActivity(PersonalCenter.class, intent).setup().get();
		ListView list = center.findViewById(R.id.lvContent);
		// populateItems lays out the list rows, so getChildCount counts them.
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		shadowOf(list).performItemClick(1);
		Intent viewer = shadowOf(center).getNextStartedActivity();
		assertEquals(BorrowingInformationWebViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("温州大学图书馆借阅信息", viewer.getStringExtra("title"));
	}

	@Test
	public void noLinkSaysSo() {
		// With no link the home starts nothing, so the next started intent is null and only a
		// toast appears.
		assertNull(borrow("20130005"));
		assertEquals("相关内容为空", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}
}
