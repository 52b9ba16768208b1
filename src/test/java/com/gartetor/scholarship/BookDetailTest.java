/*
 * Tests the scholarship book detail screen. open() builds it from a search result with fixed ids,
 * an entry type and optional URL info. click() taps a view and returns the intent it started for
 * result, discarding any plain start. One test follows reading and downloading through the path
 * request screen onto the shelf. The other covers holdings, review, share, favourite,
 * recommend-purchase and document delivery.
 */
package com.gartetor.scholarship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathRequestActivity;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.document.BookDetailUrlInfo;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.ui.BookDetailActivity;
import com.gartetor.scholarship.ui.BookNationwideCollected;
import com.gartetor.scholarship.ui.BookReviewActivity;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.weibo.WeiboShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

public class BookDetailTest extends ScholarshipTest {

	private BookDetailActivity detail;

	/**
	 * The book id "11000001" goes in both as dxid and as DX_NUMBER; the holdings, review and
	 * favourite assertions expect this same number.
	 */
	private BookDetailActivity open(int type, BookDetailUrlInfo urls) {
		SearchResultInfo info = new SearchResultInfo();
		info.setDxid("11000001");
		info.setTitle("图书馆学概论");
		info.setAuthor("李四");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
				.putExtra(BookDetailActivity.TYPE, type).putExtra(BookDetailActivity.SEARCH_RESULT_INFO, info)
				.putExtra(BookDetailActivity.DX_NUMBER, "11000001").putExtra(BookDetailActivity.D, "d1")
				.putExtra(BookDetailActivity.URL_INFO, urls);
		detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
		return detail;
	}

	private String text(int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private Intent click(int id) {
		detail.findViewById(id).performClick();
		// Drops a plain started activity so a later getNextStartedActivity cannot pick it up. The
		// result is null when nothing was started for result.
		shadowOf(detail).getNextStartedActivity();
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	@Test
	public void serverLinksReadAndDownloadToTheShelf() {
		// The reader intent's userName "963_li" joins the 963 and "li" saved here.
		SaveLoginInfo.saveUserInfo(RuntimeEnvironment.getApplication(), "li", "pw", 200, 963);
		open(BookDetailActivity.FROM_SEARCH_RESULTS, null);
		// The read button shows only after the book's details have loaded, which also fills ISBN
		// and page count.
		waitFor(() -> detail.findViewById(R.id.llReadImage).getVisibility() == View.VISIBLE);
		assertEquals("ISBN:978-7-00001", text(R.id.tvIsbn));
		assertEquals("页数:320", text(R.id.tvPages));

		Intent read = click(R.id.llReadImage);
		assertEquals(PathRequestActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("http://path.example/getpath?ssid=10000001&usestyle=1", read.getStringExtra("bookProtocal"));
		assertEquals("963_li", read.getStringExtra("userName"));

		Intent download = click(R.id.llDownload);
		// The path screen is run by hand, and its result is handed back to the detail screen, as
		// the framework would do after it finishes.
		PathRequestActivity path = Robolectric.buildActivity(PathRequestActivity.class, download).setup().get();
		waitFor(path::isFinishing);
		shadowOf(detail).receiveResult(download, shadowOf(path).getResultCode(), shadowOf(path).getResultIntent());
		IShelfDao shelf = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IShelfDao.class);
		// The shelf key 10000001 is the ssid in the path URL, not the book's dxid.
		waitFor(() -> shelf.isExist(10000001) && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("已加入书架，正在下载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming the shelf dialog opens the bookshelf action.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConstantModule.BookShelfAction, shadowOf(detail).getNextStartedActivity().getAction());
	}

	@Test
	public void holdingsReviewShareRecommendAndFavourite() {
		// A "guest" favourite with this book id and type 11 makes the screen open with the star
		// already filled.
		SqliteFavoriteDao favorites = SqliteFavoriteDao.getInstance(RuntimeEnvironment.getApplication(), "guest");
		RssFavoriteInfo favorite = new RssFavoriteInfo();
		favorite.setNewsId("11000001");
		favorite.setResourceType(11);
		favorites.insert(favorite);
		open(BookDetailActivity.FROM_MY_FOVORITE, null);
		waitFor(() -> detail.findViewById(R.id.llCollected).getVisibility() == View.VISIBLE);

		detail.findViewById(R.id.llCollected).performClick();
		Intent holdings = shadowOf(detail).getNextStartedActivity();
		assertEquals(BookNationwideCollected.class.getName(), holdings.getComponent().getClassName());
		// The extra carries the id as a "dxNumber=" query part, not as a bare number.
		assertEquals("dxNumber=11000001", holdings.getStringExtra("dxNumber"));
		detail.findViewById(R.id.book_review).performClick();
		Intent review = shadowOf(detail).getNextStartedActivity();
		assertEquals(BookReviewActivity.class.getName(), review.getComponent().getClassName());
		assertEquals("http://jour.m.catalog.example/comment.jsp?dxid=11000001", review.getStringExtra("commentUrl"));
		detail.findViewById(R.id.rss_read_share).performClick();
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(WeiboShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("《图书馆学概论》 作者:李四", share.getStringExtra("content"));

		ImageView star = detail.findViewById(R.id.rss_read_collect);
		assertEquals(R.drawable.rss_collected, shadowOf(star.getDrawable()).getCreatedFromResId());
		// Tapping the filled star removes the stored favourite.
		star.performClick();
		waitFor(() -> !favorites.exist("11000001"));

		BookDetailUrlInfo urls = new BookDetailUrlInfo();
		urls.setRecommendBuyUrl("http://jour.m.catalog.example/api/book/recommendBuy.jspx?dxNumber=11000001");
		urls.setFirsturl("http://www.docdelivery.example/first.do?fbf.bookname=Library Science&pages=320");
		open(BookDetailActivity.FROM_ISBN_SCANNER, urls);
		click(R.id.llRecommendBuy);
		// The recommend request ends with a success toast, and the dialog shown while it runs is
		// closed.
		waitFor(() -> "推荐购买成功".equals(toast()));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// a book name with a space leaves the transfer link unparsed: the tap reports it
		detail.findViewById(R.id.llDocument).performClick();
		assertEquals("图书页码获取失败", toast());
	}
}
