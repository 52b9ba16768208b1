/*
 * Tests the bookshelf screen under Robolectric. Books go straight into the injected shelf DAO, the
 * shelf is launched through its intent action with the main looper drained, and grid cells are
 * found by title. The tests cover tapping a book to open the reader, the dialog for a book whose
 * file is gone, title search with its history, edit-mode delete, moving a book to a category, and
 * the detail dialog. The static helpers are shared with other test classes.
 */
package com.elnoren.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.gartetor.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import roboguice.RoboGuice;

public class BookShelfTest extends AppTest {

	public static IShelfDao shelfDao() {
		// Asks the application's RoboGuice injector for its IShelfDao binding, the same lookup the
		// app's activities go through.
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IShelfDao.class);
	}

	/** 书架上加一本书，completed 为 1 时也放上文件 */
	public static Book shelve(int ssid, String title, int completed) throws Exception {
		// Every shelved book gets bookType 2; the record is inserted before the file is made, and
		// the file is created empty.
		Book book = new Book();
		book.ssid = ssid;
		book.title = title;
		book.bookType = 2;
		book.completed = completed;
		shelfDao().insert(book);
		if (completed == 1) {
			File file = UtilBookshelf.getBookFile(book);
			// Parent directories come first because createNewFile fails when they are missing.
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		return book;
	}

	public static BookShelf open() {
		Intent intent = new Intent(ConstantModule.BookShelfAction);
		// Resolving the action through the package manager also checks that the manifest maps it
		// to BookShelf.
		assertEquals(BookShelf.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		BookShelf shelf = Robolectric.buildActivity(BookShelf.class, intent).setup().get();
		// Runs the work the activity posted while starting, so the grid holds its children before
		// any lookup.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shelf;
	}

	/**
	 * Scans only the grid's current child views, so a book without a laid-out cell yields null.
	 */
	public static BookView bookView(BookShelf shelf, String title) {
		GridView grid = (GridView) shelf.findViewById(R.id.gvBooks);
		for (int i = 0; i < grid.getChildCount(); i++) {
			BookView view = (BookView) grid.getChildAt(i);
			if (view.getBook().title.equals(title)) {
				return view;
			}
		}
		return null;
	}

	@Test
	public void tapOpensTheReaderWithTheBook() throws Exception {
		shelve(21, "红楼梦", 1);
		Book missing = shelve(22, "水浒传", 1);
		// Leaves a shelf record whose file no longer exists, for the missing-file branch below.
		UtilBookshelf.getBookFile(missing).delete();
		BookShelf shelf = open();
		// Both records still get a cell even though one file is missing.
		assertEquals(2, ((GridView) shelf.findViewById(R.id.gvBooks)).getChildCount());

		// 没读过的书画出“新”标记
		bookView(shelf, "红楼梦").findViewById(R.id.ivCover).draw(new Canvas(Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888)));
		bookView(shelf, "红楼梦").performClick();
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ConstantModule.ReaderExAction, reader.getAction());
		// A book opened from the shelf carries fromType 0, its ssid and the whole Book as a
		// serializable extra.
		assertEquals(0, reader.getIntExtra("fromType", -1));
		assertEquals(21, reader.getIntExtra("ssid", 0));
		assertEquals("红楼梦", ((Book) reader.getSerializableExtra("bookInfo")).title);

		bookView(shelf, "水浒传").performClick();
		// The missing book starts nothing and shows a dialog instead, whose message says the file
		// does not exist.
		assertEquals(null, shadowOf(shelf).getNextStartedActivity());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("文件不存在", message.getText().toString());
	}

	@Test
	public void searchFiltersByTitleAndKeepsHistory() throws Exception {
		shelve(31, "三国演义", 1);
		shelve(32, "西游记", 1);
		BookShelf shelf = open();
		shelf.findViewById(R.id.search).performClick();
		((EditText) shelf.findViewById(R.id.keyword)).setText("西游");
		shelf.findViewById(R.id.action).performClick();
		// The search result is applied through the main looper, so it is drained before the
		// adapter is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		GridView grid = (GridView) shelf.findViewById(R.id.gvBooks);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("西游记", ((Book) grid.getAdapter().getItem(0)).title);
		// The keyword just searched is the first entry in the history list.
		assertEquals("西游", ((ListView) shelf.findViewById(R.id.histroy)).getAdapter().getItem(0));
	}

	@Test
	public void editModeDeletesAndLongPressMovesAndShowsDetail() throws Exception {
		Book kept = shelve(41, "论语", 1);
		Book gone = shelve(42, "孟子", 1);
		BookShelf shelf = open();

		// In edit mode a click selects the book instead of opening it, and the delete button
		// removes the selection.
		shelf.findViewById(R.id.btnEdit).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		bookView(shelf, "孟子").performClick();
		shelf.findViewById(R.id.btnDelete).performClick();
		assertFalse(shelfDao().isExist(42));
		// Deleting removes the book's whole directory, while the file of the book left alone stays
		// in place.
		assertFalse(UtilBookshelf.getBookDirectory(gone).exists());
		assertTrue(UtilBookshelf.getBookFile(kept).exists());

		shelf.findViewById(R.id.btnEdit).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		bookView(shelf, "论语").performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Long-press menu item 2 opens a dialog whose view is the text field for the new category.
		shadowOf(menu).clickOnItem(2);
		AlertDialog move = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(move).getView()).setText("经部");
		move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The category typed in the dialog is stored as the book's classify field.
		assertEquals("经部", shelfDao().get(41, SqliteShelfDao.BOOK_INFO_MAPPER).classify);

		bookView(shelf, "论语").performLongClick();
		// Menu item 3 shows the detail dialog, whose message includes the book file's absolute
		// path.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		TextView detail = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertNotNull(detail);
		assertTrue(detail.getText().toString().contains(UtilBookshelf.getBookFile(kept).getAbsolutePath()));
	}
}
