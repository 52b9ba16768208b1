/*
 * Turns pages of the three-page test PDF with the next and previous buttons, the seek bar, swipes
 * and the go-to-page dialog. Each step checks the page the reader view reports or the tip text.
 * shownPage finds the bitmap of the current page, and swipe replays a drag as touch events.
 */
package com.elnoren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.elnoren.reader.OpaqueImageView;
import com.elnoren.reader.PageView;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.readerex.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Turning pages in the swipe modes, with the buttons, the seek bar and the go-to-page dialog. */
public class ReaderPagingTest extends ReaderTestBase {

	@Test
	public void buttonsSeekBarAndSwipesTurnPages() throws Exception {
		ActivityController<ReaderEx> c = open(shelve(1020, 2, pdf("a.pdf")));
		ReaderEx a = c.get();
		waitPage(a, 1);
		Bitmap first = shownPage(a);
		a.findViewById(R.id.btn_next).performClick();
		waitPage(a, 2);
		// assertNotSame compares references, so page 2 must be drawn into a different bitmap
		// object from page 1.
		assertNotSame("page 2 shows page 1's image", first, shownPage(a));
		a.findViewById(R.id.btn_prev).performClick();
		waitPage(a, 1);
		SeekBar bar = (SeekBar) a.findViewById(R.id.read_progress);
		// The seek bar is zero-based: progress 2 means page 3, applied when tracking stops.
		bar.setProgress(2);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitPage(a, 3);
		// A drag from x=50 to x=250, left to right, goes back one page.
		swipe(pages(a), 50, 250, false);
		waitPage(a, 2);
		assertEquals("2/3", text(a, R.id.read_page_tip));
	}

	@Test
	public void verticalModeTurnsByUpwardSwipe() throws Exception {
		pageMode("ReadMode", 2);
		ActivityController<ReaderEx> c = open(shelve(1021, 2, pdf("a.pdf")));
		// In mode 2 the pages live in a view of their own, so pages() does not apply.
		ReaderViewEx view = (ReaderViewEx) c.get().findViewById(R.id.reader_ex_verslip_view);
		waitFor(() -> view.getCurrentPageNo() == 1 && view.getChildCount() == 3);
		idle(200);
		swipe(view, 400, 100, true);
		waitFor(() -> view.getCurrentPageNo() == 2);
	}

	@Test
	public void goToPageRefusesANumberOutOfRange() throws Exception {
		ActivityController<ReaderEx> c = open(shelve(1022, 2, pdf("a.pdf")));
		ReaderEx a = c.get();
		waitPage(a, 1);
		a.findViewById(R.id.read_page_tip).performClick();
		// This dialog is kept for the later tries, so each tap on the tip must show the same
		// dialog again.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.page_no)).setText("3");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitPage(a, 3);

		a.findViewById(R.id.read_page_tip).performClick();
		EditText pageNo = (EditText) dialog.findViewById(R.id.page_no);
		// 9 is past the book's three pages: a toast reports the error and the page stays at 3.
		pageNo.setText("9");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(a.getString(R.string.input_page_no_error), ShadowToast.getTextOfLatestToast());
		assertEquals(3, pages(a).getCurrentPageNo());

		a.findViewById(R.id.read_page_tip).performClick();
		// A number too large for an int must be refused the same way; the toast record is reset
		// first so the check sees a new toast.
		pageNo.setText("99999999999");
		ShadowToast.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(a.getString(R.string.input_page_no_error), ShadowToast.getTextOfLatestToast());
		assertEquals(3, pages(a).getCurrentPageNo());
	}

	/** The image on the page view of the current page. */
	private static Bitmap shownPage(ReaderEx a) {
		ReaderViewEx v = pages(a);
		for (int i = 0; i < v.getChildCount(); i++) {
			PageView p = (PageView) v.getChildAt(i);
			// The page check sits in the loop condition, so views of other pages are skipped
			// without looking at their children.
			for (int j = 0; p.getPage() == v.getCurrentPageNo() && j < p.getChildCount(); j++) {
				if (p.getChildAt(j) instanceof OpaqueImageView) {
					return ((BitmapDrawable) ((OpaqueImageView) p.getChildAt(j)).getDrawable()).getBitmap();
				}
			}
		}
		throw new AssertionError("no page view shows page " + v.getCurrentPageNo());
	}

	/** A drag from one point to another along x (or y), released there. */
	private static void swipe(ReaderViewEx v, float from, float to, boolean vertical) {
		// The other axis stays at 150; the five moves share the distance evenly, so 50 to 250
		// passes through 90, 130, 170, 210 and 250.
		float fixed = 150;
		touch(v, MotionEvent.ACTION_DOWN, vertical ? fixed : from, vertical ? from : fixed);
		for (int i = 1; i <= 5; i++) {
			float p = from + (to - from) * i / 5;
			touch(v, MotionEvent.ACTION_MOVE, vertical ? fixed : p, vertical ? p : fixed);
		}
		touch(v, MotionEvent.ACTION_UP, vertical ? fixed : to, vertical ? to : fixed);
		idle(100);
	}
}
