/*
 * Drives the reader through its settings popup, zoom and font buttons, book-detail menu and back
 * key. Results are checked on views, system settings, shared preferences and started intents. Each
 * test shelves a book under its own ssid, opens it and waits for page 1 before touching any
 * control.
 */
package com.elnoren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.other.util.ConstantModule;
import com.elnoren.readerex.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Display settings, font zoom, book information and the back key. */
public class ReaderDisplayTest extends ReaderTestBase {

	/**
	 * Clicks the settings button and returns the content of the newest popup window, so nothing
	 * that opens another popup may run before the caller uses it.
	 */
	private static View settings(ReaderEx a) {
		a.findViewById(R.id.btn_read_settings).performClick();
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void nightLightnessTimeoutAndPageMode() throws Exception {
		// Sets the screen-off timeout to 60000 ms first, so the later check for 300000 can pass
		// only if the timeout button wrote it.
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		ActivityController<ReaderEx> c = open(shelve(1011, 2, pdf("a.pdf")));
		ReaderEx a = c.get();
		waitPage(a, 1);
		View popup = settings(a);
		popup.findViewById(R.id.btn_night_mode).performClick();
		assertEquals(0xFF101010, ((ColorDrawable) a.findViewById(R.id.read_background).getBackground()).getColor());

		SeekBar light = (SeekBar) popup.findViewById(R.id.lightness_seekbar);
		light.setProgress(50);
		// The listener is called directly with fromUser true, as a user drag would report it;
		// progress 50 must give the overlay an alpha of 150.
		shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 50, true);
		assertEquals(150, a.findViewById(R.id.lightness_view).getBackground().getAlpha());

		popup.findViewById(R.id.screen_close_1).performClick();
		assertEquals(300000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

		((ListView) popup.findViewById(R.id.page_mode_list)).performItemClick(null, 0, 0);
		// Choosing the first page mode finishes this activity, starts a new one with the reader
		// action and stores ReadMode 1 in ss_Config.
		assertTrue(a.isFinishing());
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(ConstantModule.ReaderExAction, next.getAction());
		assertEquals(1, app().getSharedPreferences("ss_Config", 0).getInt("ReadMode", -1));
	}

	@Test
	public void pdfZoomsAndEpubFontSizeRepaginates() throws Exception {
		ActivityController<ReaderEx> c = open(shelve(1012, 2, pdf("a.pdf")));
		waitPage(c.get(), 1);
		// Width of the reader view itself; after zoom-in, at least one of its page children must
		// be wider than this.
		int width = pages(c.get()).getWidth();
		c.get().findViewById(R.id.zoom_in_btn).performClick();
		idle(100);
		int widest = 0;
		for (int i = 0; i < pages(c.get()).getChildCount(); i++) {
			widest = Math.max(widest, pages(c.get()).getChildAt(i).getWidth());
		}
		assertTrue(widest > width);

		pageMode("ReadModeEp", 0);
		ActivityController<ReaderEx> d = open(shelve(1013, 1, epub("a.epub", 200)));
		ReaderEx a = d.get();
		waitPage(a, 1);
		SeekBar bar = (SeekBar) a.findViewById(R.id.read_progressepub);
		// The test treats the seek bar maximum as the page count, which is set only after
		// pagination, so it waits for a value above 1.
		waitFor(() -> bar.getMax() > 1);
		int pagesBefore = bar.getMax();
		View bigger = settings(a).findViewById(R.id.btn_font_bigger);
		for (int i = 0; i < 4; i++) {
			bigger.performClick();
			idle(300);
		}
		waitPage(a, 1);
		a.findViewById(R.id.btn_next).performClick();
		// Larger text needs more pages, so after turning a page the maximum must exceed the count
		// taken before.
		waitFor(() -> bar.getMax() > pagesBefore);
	}

	@Test
	public void bookInformation() throws Exception {
		ActivityController<ReaderEx> c = open(shelve(1014, 3, pdg("p1014", 5)));
		waitPage(c.get(), 1);
		shadowOf(c.get()).clickMenuItem(R.id.book_detail);
		Dialog info = ShadowDialog.getLatestDialog();
		// shelve titles the book "书" plus its ssid, and the page total is 5, the text pages pdg
		// wrote, without the cover file.
		assertEquals("书1014", ((TextView) info.findViewById(R.id.book_name_detail)).getText().toString());
		assertEquals("pdg", ((TextView) info.findViewById(R.id.book_type_detail)).getText().toString());
		assertEquals("5", ((TextView) info.findViewById(R.id.total_pages_detail)).getText().toString());
	}

	@Test
	public void backLeavesNoteModeBeforeClosing() throws Exception {
		ActivityController<ReaderEx> c = open(shelve(1015, 3, pdg("p1015", 5)));
		ReaderEx a = c.get();
		waitPage(a, 1);
		// The first back press only leaves note mode and hides the note view; the second finishes
		// the activity.
		a.findViewById(R.id.go_note_button).performClick();
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.mNoteView).getVisibility());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
