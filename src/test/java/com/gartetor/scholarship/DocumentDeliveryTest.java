/*
 * Tests the page-range rules and submission of the book document transfer screen. It also checks
 * that a journal article with no online reading offers delivery instead. submit() types a start
 * and end page and presses submit, and each rule is observed through the toast it shows. The final
 * part leaves the screen while a request is still running and checks that no result dialog stays
 * open.
 */
package com.gartetor.scholarship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.ui.BookDocumentTransfer;
import com.gartetor.scholarship.ui.JournalDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DocumentDeliveryTest extends ScholarshipTest {

	private BookDocumentTransfer transfer;

	/**
	 * Both page fields use the id editInfo, so each is found inside its own container first.
	 */
	private void submit(String start, String end) {
		((EditText) transfer.findViewById(R.id.startPage).findViewById(R.id.editInfo)).setText(start);
		((EditText) transfer.findViewById(R.id.endPage).findViewById(R.id.editInfo)).setText(end);
		transfer.findViewById(R.id.btnSubmit).performClick();
	}

	@Test
	public void pageRangeIsCheckedAndTheServersAnswerShown() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDocumentTransfer.class)
				.putExtra("pageNum", "320")
				.putExtra("transferUrl", ScholarshipWebInterfaces.BOOK_DOCUMENT_TRANSMIT_REQUEST_URL
						+ "fbf.bookname=%E5%9B%BE%E4%B9%A6%E9%A6%86%E5%AD%A6%E6%A6%82%E8%AE%BA&pages=320");
		transfer = Robolectric.buildActivity(BookDocumentTransfer.class, intent).setup().get();

		// 10 to 60 is 51 pages, one over the limit of 50.
		submit("10", "60");
		assertEquals("传递页数不能大于50", toast());
		// 10 to 9 gives 0 pages.
		submit("10", "9");
		assertEquals("传递页数不能小于1", toast());
		// 330 lies past page 320; an eleven-digit end page is reported only as invalid.
		submit("300", "330");
		assertEquals("页码无效，本书共有320页", toast());
		submit("10", "99999999999");
		assertEquals("页码无效", toast());

		// A single page, 10 to 10, is accepted, and so is 10 to 40, which is 31 pages.
		submit("10", "10");
		waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("《图书馆学概论》第10-10页的传递请求已提交"));

		submit("10", "40");
		waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("《图书馆学概论》第10-40页的传递请求已提交"));

		submit("20", "30");
		// Cancels the progress dialog and leaves while the request runs. The test waits until no
		// thread of a class nested in BookDocumentTransfer is left, then runs the queued
		// main-thread work, so the late reply must not reopen a dialog.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		transfer.onBackPressed();
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(BookDocumentTransfer.class.getName())));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void journalArticleIsDeliveredOnConfirmation() {
		SearchResultInfo article = new SearchResultInfo();
		article.setTitle("图书馆学期刊评价");
		article.setDxid("12000004");
		article.setDetailUrl("http://eng.m.catalog.example/views/specific/mobilejson/searchFJourDetailInfo.jsp?dxNumber=12000004&d=1");
		JournalDetailActivity detail = Robolectric.buildActivity(JournalDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), JournalDetailActivity.class).putExtra("searchResultInfo", article)).setup().get();
		// Once the detail loads, this article shows the transfer button and keeps the read button
		// hidden.
		waitFor(() -> detail.findViewById(R.id.llTransfer).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.llRead).getVisibility());
		detail.findViewById(R.id.llTransfer).performClick();
		NewspaperTest.deliver("图书馆学期刊评价");
	}
}
