/*
 * Follows a share through account binding. Sending with no bound account shows a toast and opens
 * the account manager. Binding the first of its three rows lets the same share screen send and
 * finish, and unbinding clears the stored flag and the row text.
 */
package com.gartetor.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.AppTest;
import com.gartetor.weibo.dao.SqliteWeiboUserDao;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WeiboManagerActivityTest extends AppTest {

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void sharingAsksForABindingThenSharesAndTheAccountUnbinds() {
		Application app = RuntimeEnvironment.getApplication();
		WeiboService service = Robolectric.buildService(WeiboService.class).create().get();
		// Registers the created WeiboService's binder so that the share screen's bindService
		// reaches it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WeiboService.class), service.onBind(null));
		Intent intent = new Intent(app, WeiboShareActivity.class).putExtra("content", "《书》").putExtra("name", "书").putExtra("url", "");
		WeiboShareActivity share = Robolectric.buildActivity(WeiboShareActivity.class, intent).setup().get();
		waitFor(() -> true);
		share.findViewById(R.id.btnSend).performClick();
		assertEquals("请先绑定一个账号", toast());

		// The manager is built from the intent that the failed send started.
		WeiboManagerActivity manager = Robolectric.buildActivity(WeiboManagerActivity.class, shadowOf(share).getNextStartedActivity())
				.setup().get();
		waitFor(() -> true);
		ListView list = manager.findViewById(R.id.lvContent);
		shadowOf(list).populateItems();
		assertEquals(3, list.getChildCount());
		// Clicking the first row binds its account; the rows are populated again to show the new
		// text.
		shadowOf(list).performItemClick(0);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("新浪微博", ((TextView) row.findViewById(R.id.tvWeiboName)).getText().toString());
		assertEquals("已绑定", ((TextView) row.findViewById(R.id.tvUsername)).getText().toString());

		// The same share instance is used, so the binding made in the manager is what lets this
		// send succeed.
		share.findViewById(R.id.btnSend).performClick();
		assertEquals("分享成功", toast());
		assertTrue(share.isFinishing());

		// The row captured earlier still holds the unbind button.
		row.findViewById(R.id.btnUnbind).performClick();
		assertFalse(SqliteWeiboUserDao.getInstance(app).getAll().get(0).isBinded());
		shadowOf(list).populateItems();
		assertEquals("未绑定，点击绑定", ((TextView) list.getChildAt(0).findViewById(R.id.tvUsername)).getText().toString());
	}
}
