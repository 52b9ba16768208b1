/*
 * Takes notes on a PDG folder, a PDF and an EPUB, then reads the saved note file as text and looks
 * for the expected elements. The drawing test closes the activity and reopens the same book. It
 * then checks that the notes return in the note list and that touching a link area turns the page.
 * Helpers replay gestures as down, move and up events and pick controls from the newest popup.
 */
package com.elnoren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elnoren.other.util.ConstantModule;
import com.elnoren.reader.note.NoteView;
import com.elnoren.readerex.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Notes: drawn on PDG/PDF pages, text notes on PDF and EPUB pages, saved to the book's note file. */
public class ReaderNotesTest extends ReaderTestBase {

	/**
	 * Waits up to 20 s for the note file to be non-empty, runs the looper 200 ms more, then
	 * returns the contents decoded as UTF-8.
	 */
	private static String noteFile(String name) throws Exception {
		File f = new File(ConstantModule.USER_ROOT_DIR, "public/note/" + name);
		waitFor(() -> f.length() > 0);
		idle(200);
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static View popup() {
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	/**
	 * One move at the midpoint: a stroke from (50,100) to (200,100) passes through (125,100).
	 */
	private static void stroke(View v, float x1, float y1, float x2, float y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		touch(v, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
	}

	/** Long-presses the text at the first point, drags the selection to the second and highlights it. */
	private static void highlight(View v, float x1, float y1, float x2, float y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		// One second of looper time passes the long-press delay, so the press starts a text
		// selection before the drag.
		idle(1000);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
		popup().findViewById(R.id.btn_highlight).performClick();
	}

	@Test
	public void inkAndLinkNotesSaveUndoComeBackInTheListAndTheInBookLinkTurnsThePage() throws Exception {
		ActivityController<ReaderEx> c = open(shelve(1016, 3, pdg("p1016", 5)));
		ReaderEx a = c.get();
		waitPage(a, 1);
		a.findViewById(R.id.go_note_button).performClick();
		a.findViewById(R.id.mNoteColor).performClick();
		popup().findViewById(R.id.mNoteColorToRed).performClick();
		a.findViewById(R.id.mNoteLineSize).performClick();
		((ListView) popup().findViewById(R.id.note_line_size_list)).performItemClick(null, 2, 2);
		a.findViewById(R.id.mNoteLine).performClick();
		NoteView ink = (NoteView) a.findViewById(R.id.mNoteView);
		stroke(ink, 50, 100, 200, 100);
		a.findViewById(R.id.mNoteRect).performClick();
		stroke(ink, 50, 150, 200, 250);
		// Undo drops the rectangle just drawn, which is why the saved file must hold no <rect.
		a.findViewById(R.id.mNoteUndoBtn).performClick();
		a.findViewById(R.id.mNoteLink).performClick();
		stroke(ink, 50, 150, 150, 200);
		Dialog web = ShadowDialog.getLatestDialog();
		// The link dialog opens with the current page, 1, already filled in.
		assertEquals("1", ((TextView) web.findViewById(R.id.etPageNo)).getText().toString());
		((RadioButton) web.findViewById(R.id.rbtnHttpLink)).setChecked(true);
		((TextView) web.findViewById(R.id.etHttpLink)).setText("http://www.example.org/");
		web.findViewById(R.id.btnNoteLinkEditOK).performClick();
		// A second link area, from (50,250) to (150,300), pointing this time at page 3.
		stroke(ink, 50, 250, 150, 300);
		Dialog inner = ShadowDialog.getLatestDialog();
		((TextView) inner.findViewById(R.id.etPageNo)).setText("3");
		inner.findViewById(R.id.btnNoteLinkEditOK).performClick();
		a.findViewById(R.id.mNoteCloseBtn).performClick();
		String notes = noteFile("1016.ann");
		// The line must carry the colour and width picked from the popups above.
		assertTrue(notes, notes.contains("<line") && notes.contains("color=\"-2130771968\"") && notes.contains("width=\"10\""));
		assertTrue(notes, notes.contains("url=\"http://www.example.org/\"") && notes.contains("pagenum=\"3\""));
		assertTrue(!notes.contains("<rect"));
		// The activity is destroyed before the same ssid is reopened, so the second reader must
		// find the notes from what was saved.
		c.pause().stop().destroy();

		ActivityController<ReaderEx> d = open(shelve(1016, 3, pdg("p1016", 5)));
		ReaderEx b = d.get();
		waitPage(b, 1);
		b.findViewById(R.id.btn_next).performClick();
		waitPage(b, 2);
		b.findViewById(R.id.go_note_list_button).performClick();
		ListView list = (ListView) popup().findViewById(R.id.note_list_lv_list);
		// Opened on page 2, the list still holds a single entry, whose two links are both listed.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(2, ((List<?>) ((Map<?, ?>) list.getAdapter().getItem(0)).get("links")).size());
		list.performItemClick(null, 0, 0);
		waitPage(b, 1);
		// (100,275) lies inside the second link's area, so this touch must take the reader to page
		// 3.
		touch(b.findViewById(R.id.mNoteContainer), MotionEvent.ACTION_DOWN, 100, 275);
		waitPage(b, 3);
	}

	@Test
	public void pdfTextHighlight() throws Exception {
		ActivityController<ReaderEx> c = open(shelve(1017, 2, pdf("a.pdf")));
		ReaderEx a = c.get();
		waitPage(a, 1);
		highlight(pages(a), 60, 100, 200, 150);
		// The PDF's text highlight is saved under the ssid with a _txt suffix.
		assertTrue(noteFile("1017_txt.ann").contains("<high"));
	}

	@Test
	public void epubTextNote() throws Exception {
		pageMode("ReadModeEp", 0);
		ActivityController<ReaderEx> c = open(shelve(1018, 1, epub("a.epub", 100)));
		ReaderEx a = c.get();
		waitPage(a, 1);
		highlight(pages(a), 60, 55, 150, 55);
		// On an EPUB the same gesture saves a <note element in the file named by the ssid alone.
		assertTrue(noteFile("1018.ann").contains("<note"));
	}
}
