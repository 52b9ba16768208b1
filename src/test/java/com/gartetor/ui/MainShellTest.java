/*
 * Walks MainActivity's shell as a guest in one test: the account label, the seven-entry sliding
 * menu, opening and closing the menu with the menu key and back, returning to the home grid, the
 * three entries that start other screens, and the exit confirmation. HomeGridTest.start does the
 * setup and waits for the grid, so the menu is tested on a fully loaded home screen.
 */
package com.gartetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.AppTest;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.ui.settings.RssDownloadActivity;
import com.gartetor.ui.settings.RssFavoriteActivity;
import com.gartetor.ui.settings.SettingsActivity;
import com.gartetor.widget.SlidingMenuView;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainShellTest extends AppTest {

	@Test
	public void menuShowsGuestAndEntriesAndBackAsksToExit() {
		// a guest, as the launcher leaves it
		SaveLoginInfo.saveMode(RuntimeEnvironment.getApplication(), SaveLoginInfo.UNLOGIN);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		HomeGridTest.start(controller);
		MainActivity main = controller.get();
		assertEquals(main.getString(R.string.unlogin), ((TextView) main.findViewById(R.id.userAccount)).getText().toString());
		ListView menu = (ListView) main.findViewById(R.id.bottom_sliding_tab);
		// Seven entries in total, with the subscription tag as the last one at index 6.
		assertEquals(7, menu.getAdapter().getCount());
		assertEquals(MainActivity.TAG_SUBSCRIPTION, menu.getAdapter().getItem(6));

		SlidingMenuView sliding = (SlidingMenuView) main.findViewById(R.id.sliding_menu_view);
		assertTrue(sliding.isDefaultScreenShowing());
		// The menu key scrolls the sliding view to screen 0; back on that screen returns to the
		// default screen instead of leaving.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(0, sliding.getCurrentScreen());
		main.onBackPressed();
		assertTrue(sliding.isDefaultScreenShowing());

		// 我的图书馆 in the menu brings the home grid back
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Clicking entry 6 closes the menu, and the pager's current primary item is then the
		// SubscriptionFragment.
		shadowOf(menu).performItemClick(6);
		assertTrue(sliding.isDefaultScreenShowing());
		assertTrue(main.mMenuListAdapter.getCurrentPrimaryItem() instanceof SubscriptionFragment);

		// 我的收藏, 离线下载 and 设置 open their screens
		Application app = RuntimeEnvironment.getApplication();
		// Entries 0, 4 and 5 each start one activity, and each getNextStartedActivity call removes
		// the start that the preceding click recorded.
		shadowOf(menu).performItemClick(0);
		assertEquals(RssFavoriteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(menu).performItemClick(4);
		assertEquals(RssDownloadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(menu).performItemClick(5);
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		main.onBackPressed();
		// With the default screen already showing, back opens a confirmation dialog and does not
		// finish the activity.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work so that the finish caused by the positive button is
		// visible to the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
