/*
 * Runs the ISBN lookup and scanned-records screens end to end under Robolectric: a found ISBN
 * opens the book detail screen and is recorded for the saved user, the records screen lists it, a
 * row click repeats the lookup, and edit mode deletes it from the list and from storage; an
 * unknown ISBN shows a toast and starts nothing. The second test checks that MainActivity forwards
 * a CaptureIsbn extra to the lookup screen.
 */
package com.gartetor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.AppTest;
import com.gartetor.dao.SqliteScannedRecordsDao;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.ui.BookDetailActivity;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.ui.CaptureISBNLoading;
import com.gartetor.ui.MainActivity;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ScannedRecordsActivityTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Callers read what the lookup started or toasted, so this returns only after waitFor sees the
	 * activity finishing.
	 */
	private CaptureISBNLoading lookUp(String isbn) {
		Intent intent = new Intent(app, CaptureISBNLoading.class).putExtra("CaptureIsbn", isbn);
		CaptureISBNLoading loading = Robolectric.buildActivity(CaptureISBNLoading.class, intent).setup().get();
		waitFor(loading::isFinishing);
		return loading;
	}

	@Test
	public void aFoundIsbnIsRecordedListedLookedUpAgainAndDeletedInEditMode() {
		// The records DAO checked after the deletion is opened under this same user id.
		SaveLoginInfo.saveUserInfo(app, "20130001", "123456", 200, 963);
		Intent detail = shadowOf(lookUp("978-7-00001")).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("图书馆学概论", ((SearchResultInfo) detail.getParcelableExtra(BookDetailActivity.SEARCH_RESULT_INFO)).getTitle());

		ScannedRecordsActivity records = Robolectric.buildActivity(ScannedRecordsActivity.class).setup().get();
		ListView list = records.findViewById(R.id.lvContent);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// populateItems turns adapter rows into child views; it is repeated after each click so
		// getChildAt sees the new row state.
		shadowOf(list).populateItems();
		assertEquals("图书馆学概论", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		shadowOf(list).performItemClick(0);
		// The lookup is replayed with the hyphens dropped: 978-7-00001 comes back as 978700001.
		assertEquals("978700001", shadowOf(records).getNextStartedActivity().getStringExtra("CaptureIsbn"));

		records.findViewById(R.id.btnLeft).performClick();
		shadowOf(list).populateItems();
		// Deleting takes two clicks: the row's delete icon, then its delete button.
		list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, SqliteScannedRecordsDao.getInstance(app, "20130001").getCount());

		CaptureISBNLoading none = lookUp("9780000000000");
		assertEquals("没有找到该ISBN对应的图书", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertNull(shadowOf(none).getNextStartedActivity());
	}

	@Test
	public void anIsbnBroughtToTheMainScreenByALinkIsLookedUp() {
		Intent intent = new Intent(app, MainActivity.class).putExtra("CaptureIsbn", "978-7-00001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Intent lookUp = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureISBNLoading.class.getName(), lookUp.getComponent().getClassName());
		// The extra is passed on exactly as given, hyphens included.
		assertEquals("978-7-00001", lookUp.getStringExtra("CaptureIsbn"));
	}
}
