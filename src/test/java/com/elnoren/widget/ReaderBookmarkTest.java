/*
 * Adds a bookmark on page 2 of a five-page pdg book in ReaderEx and jumps back to it from page 3.
 * It then deletes that bookmark from its row, adds one again and clears all of them through the
 * confirm dialog.
 */
package com.elnoren.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.elnoren.readerex.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Bookmarks: add the current page, list, jump, delete one, delete all. */
public class ReaderBookmarkTest extends ReaderTestBase {

	@Test
	public void addJumpDeleteAndClearBookmarks() throws Exception {
		ActivityController<ReaderEx> c = open(shelve(1019, 3, pdg("p1019", 5)));
		ReaderEx a = c.get();
		waitPage(a, 1);
		a.findViewById(R.id.btn_next).performClick();
		waitPage(a, 2);
		a.findViewById(R.id.go_bookmarks_button).performClick();
		// The bookmark list lives in the latest popup window the application has shown.
		View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
		ListView list = (ListView) popup.findViewById(R.id.bookmark_list);
		popup.findViewById(R.id.btn_add_bookmark).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("正文页 第2页", ((BookmarkAdapterEx.Bookmark) list.getAdapter().getItem(0)).title);

		a.findViewById(R.id.btn_next).performClick();
		waitPage(a, 3);
		list.performItemClick(null, 0, 0);
		waitPage(a, 2);

		// getView builds a new row for item 0 rather than finding the shown one, and its delete
		// button removes that bookmark from the adapter.
		list.getAdapter().getView(0, null, list).findViewById(R.id.bookmark_delete).performClick();
		assertEquals(0, list.getAdapter().getCount());

		popup.findViewById(R.id.btn_add_bookmark).performClick();
		popup.findViewById(R.id.btn_clear_bookmarks).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's effect is checked after 100 ms of idle.
		idle(100);
		assertEquals(0, list.getAdapter().getCount());
	}
}
