/*
 * Follows the journal path: search by name, the issue listing and its paging, and article rows
 * whose read buttons lead to three different readers. read(i) taps a listing row, builds the
 * detail activity that the tap starts, waits for its read button and returns what the button
 * starts. The listing and rows fields are set by the first test before it calls read(). The second
 * test places a favourite article's fragment in a bare host and checks that the server fills its
 * fields.
 */
package com.gartetor.scholarship;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.core.DefaultFragmentActivity;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathRequestActivity;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.scholarship.ui.JourOneCategoryInfoActivity;
import com.gartetor.scholarship.ui.SearchCategoryActivity;
import com.gartetor.scholarship.ui.SearchJournalChannelActivity;
import com.gartetor.scholarship.ui.JournalDetailActivity;
import com.gartetor.scholarship.ui.LoadingJournalActivity;
import com.gartetor.ui.TitledWebViewer;
import com.gartetor.ui.rss.RssViewPagerFragmentAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class JournalTest extends ScholarshipTest {

	private JourOneCategoryInfoActivity listing;
	private ListView rows;

	/**
	 * Counts only the wrapped adapter, so the list's header and footer views are left out.
	 */
	private int loaded() {
		return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Opens the article in row i (from 1) of the listing and taps its read button. */
	private Intent read(int i) {
		shadowOf(rows).performItemClick(i);
		Intent intent = shadowOf(listing).getNextStartedActivity();
		assertEquals(JournalDetailActivity.class.getName(), intent.getComponent().getClassName());
		JournalDetailActivity detail = Robolectric.buildActivity(JournalDetailActivity.class, intent).setup().get();
		View read = detail.findViewById(R.id.llRead);
		waitFor(() -> read.getVisibility() == View.VISIBLE);
		read.performClick();
		return shadowOf(detail).getNextStartedActivity();
	}

	/** The 期刊检索 tile's search box finds the journal by name; its row opens the issue listing. */
	@Test
	public void issueListingFromTheJournalSearchPagesAndOpensArticlesInEachReader() {
		SearchJournalChannelActivity box = Robolectric.buildActivity(SearchJournalChannelActivity.class).setup().get();
		((EditText) box.findViewById(R.id.etSearch)).setText("图书馆");
		box.findViewById(R.id.ivSearch).performClick();
		SearchCategoryActivity titles = Robolectric.buildActivity(SearchCategoryActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
		ListView found = titles.findViewById(R.id.lvContent);
		waitFor(() -> NewspaperTest.rows(found) == 1);
		shadowOf(found).performItemClick(0);
		listing = Robolectric.buildActivity(JourOneCategoryInfoActivity.class, shadowOf(titles).getNextStartedActivity()).setup().get();
		rows = listing.findViewById(R.id.lvContent);
		// The first page brings at least five articles; the header shows the journal's name,
		// publishing cycle and issue.
		waitFor(() -> loaded() >= 5);
		assertEquals("刊名：图书馆学研究", ((TextView) listing.findViewById(R.id.jcName)).getText().toString());
		assertEquals("出版周期：月刊", ((TextView) listing.findViewById(R.id.jcPublishDate)).getText().toString());
		assertEquals("2013.05   刊内文章", ((TextView) listing.findViewById(R.id.jcqihao)).getText().toString());
		// Reports a scroll in which all 7 of 7 items are visible, so the listing asks for its next
		// page, which brings the count to 6.
		listing.onScroll(rows, 0, 7, 7);
		waitFor(() -> loaded() == 6);

		// Row 1 opens a page loader, which starts the reader action at page 12 with pages 12 to
		// 15.
		Intent pages = read(1);
		assertEquals(LoadingJournalActivity.class.getName(), pages.getComponent().getClassName());
		LoadingJournalActivity loading = Robolectric.buildActivity(LoadingJournalActivity.class, pages).setup().get();
		waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
		Intent reader = shadowOf(loading).getNextStartedActivity();
		assertEquals(ConstantModule.ReaderExAction, reader.getAction());
		assertEquals(12, reader.getIntExtra("startPage", 0));
		assertEquals(Arrays.asList(12, 13, 14, 15), reader.getSerializableExtra("pageNums"));

		// Row 2 goes through the path request screen, and row 3 opens a web viewer on read.jsp.
		Intent path = read(2);
		assertEquals(PathRequestActivity.class.getName(), path.getComponent().getClassName());
		assertEquals("book://path.example/getpath?ssid=10000001&usestyle=1", path.getStringExtra("bookProtocal"));

		Intent web = read(3);
		assertEquals(TitledWebViewer.class.getName(), web.getComponent().getClassName());
		assertEquals("http://jour.m.catalog.example/read.jsp?dxid=12000003", web.getStringExtra("url"));
	}

	@Test
	public void favouriteArticleTakesItsFieldsFromTheServer() {
		// Only the type, id and detail URL are set, so the name and page range shown below have to
		// come from the server.
		RssChannelItemInfo favourite = new RssChannelItemInfo();
		favourite.setResourceType(12);
		favourite.setId("12000002");
		favourite.setDeatilUrl("http://eng.m.catalog.example/views/specific/mobilejson/searchFJourDetailInfo.jsp?dxNumber=12000002&d=1");
		DefaultFragmentActivity host = Robolectric.buildActivity(DefaultFragmentActivity.class).setup().get();
		// The fragment comes from the pager adapter that shows channel items; commitNow attaches
		// it at once, so its views can be found right away.
		Fragment article = new RssViewPagerFragmentAdapter(host.getSupportFragmentManager(), new ArrayList<RssChannelItemInfo>(Arrays.asList(favourite))).getItem(0);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, article).commitNow();
		TextView pages = host.findViewById(R.id.tvPageNum);
		waitFor(() -> "页码：16-20".equals(pages.getText().toString()));
		assertEquals("数字图书馆资源整合", ((TextView) host.findViewById(R.id.tvName)).getText().toString());
		assertEquals(View.VISIBLE, host.findViewById(R.id.llRead).getVisibility());
	}
}
