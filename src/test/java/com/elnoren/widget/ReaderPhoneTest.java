/*
 * Opens the phone reader from the shelf's open intent with the phone action and turns a page by
 * tapping. It also sends a cloud notice while reading and opens the catalogue popup on its
 * bookmark tab.
 */
package com.elnoren.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import com.elnoren.CloudService;
import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.readerex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The phone reader, started by its own action with the shelf's extras. */
public class ReaderPhoneTest extends ReaderTestBase {

	@Test
	public void phoneReaderOpensTurnsAndShowsItsCatalogue() throws Exception {
		Intent intent = UtilBookshelf.getOpenIntent(app(), shelve(1001, 2, pdf("a.pdf"))).setAction(ReaderEx4Phone.ACTION);
		ActivityController<ReaderEx4Phone> c = Robolectric.buildActivity(ReaderEx4Phone.class, intent).setup();
		ReaderEx4Phone a = c.get();
		ReaderViewEx view = (ReaderViewEx) a.findViewById(R.id.reader_ex_multi_view);
		waitFor(() -> view.getCurrentPageNo() == 1 && view.getChildCount() == 3);
		app().sendBroadcast(new Intent(CloudService.CLOUD_NOTIFY));
		idle(200);
		// A tap ten pixels from the right edge, at y=200, turns forward one page.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() - 10, 200);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() - 10, 200);
		waitFor(() -> view.getCurrentPageNo() == 2);
		assertEquals("2/3", text(a, R.id.read_page_tip));
		a.findViewById(R.id.go_category_button).performClick();
		idle(100);
		// No assertion follows; the test fails only if opening the tab throws.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.tab_bookmark).performClick();
	}
}
