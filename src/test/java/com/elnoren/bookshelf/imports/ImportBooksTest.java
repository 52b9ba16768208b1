/*
 * Tests importing local books. Before each test, a folder 书 on external storage gets a PDG folder
 * named title_ssid with one page, an EPUB and a TXT copied from stub data. browseBooks walks the
 * file browser into that folder, clickAll clicks every row, and importAndCheck presses import and
 * checks the resulting shelf records by type. Other tests cover the scan popup from the shelf's
 * add menu, which counts found files by type and hands them to ScanBookResultActivity; a PDG whose
 * bookinfo.dat has a word as its SS number; and a scan closed by a touch outside.
 */
package com.elnoren.bookshelf.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnoren.bookshelf.BookShelf;
import com.elnoren.bookshelf.BookShelfTest;
import com.elnoren.bookshelf.R;
import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.gartetor.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class ImportBooksTest extends AppTest {

	private File dir;

	@Before
	public void putBooksOnTheCard() throws Exception {
		dir = new File(Environment.getExternalStorageDirectory(), "书");
		// importAndCheck expects this folder to become the record with ssid 12345678 titled 史记.
		new File(dir, "史记_12345678").mkdirs();
		new File(dir, "史记_12345678/000001.pdg").createNewFile();
		// REPLACE_EXISTING keeps Files.copy from throwing when the file is already on the card.
		Files.copy(Paths.get("stubs/server/data/shelf/books/sample.epub"), new File(dir, "sample.epub").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get("stubs/server/data/shelf/books/sample.txt"), new File(dir, "小说.txt").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Rows hold File items; returns the index of the first row with the given name, or -1 when
	 * none matches.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clicks every row once, in order, from first to last.
	 */
	private static void clickAll(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shadowOf(list).performItemClick(i);
		}
	}

	private static void importAndCheck(ImportLocalBooksActivity activity) {
		activity.findViewById(R.id.btnImport).performClick();
		// Three records are expected, one for each book laid out in putBooksOnTheCard.
		waitFor(() -> BookShelfTest.shelfDao().getAllshelfbooks().size() == 3);
		List<Book> books = BookShelfTest.shelfDao().getAllshelfbooks();
		Book pdg = BookShelfTest.shelfDao().get(12345678, SqliteShelfDao.BOOK_INFO_MAPPER);
		assertEquals("史记", pdg.title);
		// The PDG folder is expected to become bookType 3; the loop then expects type 1 (the EPUB)
		// to carry its own title, author and cover, and type 4 (the TXT) to keep the file name
		// with its extension as title.
		assertEquals(3, pdg.bookType);
		for (Book book : books) {
			if (book.bookType == 1) {
				assertEquals("示例电子书", book.title);
				assertEquals("张三", book.author);
				assertTrue(UtilBookshelf.getCoverFile(book).exists());
			} else if (book.bookType == 4) {
				assertEquals("小说.txt", book.title);
			}
		}
	}

	/** The import screen opened on the card's folder 书. */
	private static ImportLocalBooksActivity browseBooks() {
		// Clicks row 1 first, then waits for a row named 书 and clicks it, then waits until the
		// folder's three entries are listed.
		ImportLocalBooksActivity activity = Robolectric.buildActivity(ImportLocalBooksActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lvFiles);
		shadowOf(list).performItemClick(1);
		waitFor(() -> position(list, "书") >= 0);
		shadowOf(list).performItemClick(position(list, "书"));
		waitFor(() -> list.getAdapter().getCount() == 3);
		return activity;
	}

	private static boolean showsImported(ListView list, String name) {
		// Builds the row view fresh from the adapter and reads whether its state label is visible.
		return list.getAdapter().getView(position(list, name), null, list).findViewById(R.id.tvState).getVisibility() == View.VISIBLE;
	}

	@Test
	public void browsedBooksAreTickedAndImportedAndOnlyImportedOnesSaySo() {
		ImportLocalBooksActivity activity = browseBooks();
		ListView list = (ListView) activity.findViewById(R.id.lvFiles);
		// Before any import, neither the PDG folder nor the EPUB is marked as imported.
		assertFalse(showsImported(list, "史记_12345678") || showsImported(list, "sample.epub"));
		clickAll(list);
		importAndCheck(activity);
		// After the import, browsing again marks the EPUB as imported but not the PDG folder.
		ListView again = (ListView) browseBooks().findViewById(R.id.lvFiles);
		assertTrue(showsImported(again, "sample.epub"));
		assertFalse(showsImported(again, "史记_12345678"));
	}

	@Test
	public void aPdgWhoseInfoFileHasAWordForSsIsSkippedAndTheRestImported() throws Exception {
		// Written in GBK with a word where the SS number goes; the import still finishes with its
		// completion toast but adds only the two other books.
		Files.write(new File(dir, "史记_12345678/bookinfo.dat").toPath(), "[General Information]\n书名=史记\nSS号=未知号码\n".getBytes("GBK"));
		ImportLocalBooksActivity activity = browseBooks();
		clickAll((ListView) activity.findViewById(R.id.lvFiles));
		activity.findViewById(R.id.btnImport).performClick();
		waitFor(() -> "导入完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, BookShelfTest.shelfDao().getAllshelfbooks().size());
	}

	@Test
	public void scanCountsEachTypeAndImportsTheTickedBooks() {
		BookShelf shelf = BookShelfTest.open();
		shelf.findViewById(R.id.btnAdd).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView rows = (ListView) menu.getContentView().findViewById(R.id.lvMenu);
		shadowOf(rows).performItemClick(0);
		// Add-menu row 0 starts the OPDS libraries activity.
		assertEquals("com.gartetor.opds.OpdsLibrariesActivity", shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

		shelf.findViewById(R.id.btnAdd).performClick();
		rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvMenu);
		// Row 2 opens the scan popup, which shows counts per type and later starts the result
		// activity.
		shadowOf(rows).performItemClick(2);
		PopupWindow scan = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
		String found = ((TextView) scan.getContentView().findViewById(R.id.tvFoundBooks)).getText().toString();
		// The counts line up with the card: one EPUB, one TXT, one PDG, and zero for the other
		// types.
		assertEquals("PDZ(0)  PDZX(0)  EPUB(1)\nPDF(0)  TXT(1)  PDG(1)", found);

		Intent result = shadowOf(shelf).getNextStartedActivity();
		// The intent the scan started builds the result activity, which lists the three books
		// found.
		ScanBookResultActivity activity = Robolectric.buildActivity(ScanBookResultActivity.class, result).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lvFiles);
		assertEquals(3, list.getAdapter().getCount());
		clickAll(list);
		importAndCheck(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanClosedByATouchOutsideOpensNoResults() {
		BookShelf shelf = BookShelfTest.open();
		shelf.findViewById(R.id.btnAdd).performClick();
		ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvMenu);
		shadowOf(rows).performItemClick(2);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView();
		popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		// Waits until no thread has a ListFilesTask frame on its stack, meaning the scan task has
		// ended.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(f -> f.getClassName().equals(ListFilesTask.class.getName())));
		shadowOf(Looper.getMainLooper()).idle();
		// Because the scan was closed from outside, no result activity was started.
		assertNull(shadowOf(shelf).peekNextStartedActivity());
	}
}
