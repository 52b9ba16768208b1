/*
 * Tests the newspaper path: the titles listing, one title's article listing, search by field and
 * within results, and delivery on confirmation, which the journal tests reuse through deliver().
 * rows() counts data rows whether or not the list wraps its adapter with headers. The last test
 * swaps the default CookieHandler to hold back the reply for page 2 of a search. It releases that
 * reply only after a newer search has shown its rows, then checks that the late page is dropped.
 */
package com.gartetor.scholarship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.ui.SearchCategoryActivity;
import com.gartetor.scholarship.ui.AbstractSearchChannelActivity;
import com.gartetor.scholarship.ui.NewsPaperWebViewer;
import com.gartetor.scholarship.ui.NewspaperOneCategoryInfoActivity;
import com.gartetor.scholarship.ui.SearchNewspaperActivity;
import com.gartetor.scholarship.ui.SearchResultsActivity;
import com.gartetor.scholarship.widget.MySpinner;
import com.gartetor.util.NetUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NewspaperTest extends ScholarshipTest {

	/**
	 * With a HeaderViewListAdapter, only the wrapped adapter is counted, so header and footer
	 * views are left out.
	 */
	static int rows(ListView list) {
		return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount()
				: list.getAdapter().getCount();
	}

	/** Confirms the latest dialog and waits for the delivery server's answer. */
	static void deliver(String title) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click before the toast is awaited; the toast must
		// quote the title exactly.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> ("《" + title + "》的传递请求已提交，全文将发送到您的邮箱").equals(toast()));
	}

	/** The 报纸检索 tile lists the newspaper titles, its search bar opens the newspaper search box, a row the title's listing. */
	@Test
	public void titleListingFromTheTitlesTileOpensArticlesAndDeliversTheRest() {
		SearchCategoryActivity titles = Robolectric.buildActivity(SearchCategoryActivity.class).setup().get();
		ListView papers = titles.findViewById(R.id.lvContent);
		waitFor(() -> rows(papers) == 2);
		titles.findViewById(R.id.rlSearch).performClick();
		// The search bar starts the search box for result and asks it for the newspaper channel.
		assertEquals(AbstractSearchChannelActivity.CHANNEL_NEWSPAPER, shadowOf(titles).getNextStartedActivityForResult().intent.getIntExtra("channel", 0));
		shadowOf(papers).performItemClick(0);
		NewspaperOneCategoryInfoActivity listing = Robolectric.buildActivity(NewspaperOneCategoryInfoActivity.class, shadowOf(titles).getNextStartedActivity()).setup().get();
		ListView list = listing.findViewById(R.id.lvContent);
		waitFor(() -> rows(list) >= 5);
		assertEquals("报名：温州日报", ((TextView) listing.findViewById(R.id.jcName)).getText().toString());

		// Row 1 opens the web viewer on read.jsp for its dxid; row 3 instead brings up the
		// delivery confirmation.
		shadowOf(list).performItemClick(1);
		Intent article = shadowOf(listing).getNextStartedActivity();
		assertEquals(NewsPaperWebViewer.class.getName(), article.getComponent().getClassName());
		assertEquals("14000001", article.getStringExtra("dxid"));
		NewsPaperWebViewer viewer = Robolectric.buildActivity(NewsPaperWebViewer.class, article).setup().get();
		assertEquals("温州图书馆开展读书节活动", ((TextView) viewer.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("http://jour.m.catalog.example/read.jsp?dxid=14000001", shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());

		shadowOf(list).performItemClick(3);
		deliver("图书馆夜间开放受欢迎");
	}

	@Test
	public void searchFiltersByFieldAndWithinResults() {
		SearchNewspaperActivity search = Robolectric.buildActivity(SearchNewspaperActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchNewspaperActivity.class).putExtra("searchPath", "温州")).setup().get();
		ListView list = search.findViewById(R.id.lvContent);
		waitFor(() -> rows(list) >= 5);
		// A scroll that shows all 6 of 6 rows makes the list load page 2, which adds one row.
		search.onScroll(list, 0, 6, 6);
		waitFor(() -> rows(list) == 6);

		((MySpinner) search.findViewById(R.id.spAllField)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> rows(list) == 2);
		((EditText) search.findViewById(R.id.etSecondKeyword)).setText("分馆");
		((Button) search.findViewById(R.id.btnSecondSearch)).performClick();
		waitFor(() -> rows(list) == 1);
		shadowOf(list).performItemClick(0);
		assertEquals("14000004", shadowOf(search).getNextStartedActivity().getStringExtra("dxid"));
	}

	/** A search within the results started while the next page of the search before is loading shows only its own rows. */
	@Test
	public void aNewSearchDropsThePageOfTheSearchBefore() throws Exception {
		// Runs NetUtil's static initialiser now, so any default handler it installs while
		// initialising is the one captured as jar and wrapped.
		Class.forName(NetUtil.class.getName(), true, NetUtil.class.getClassLoader());
		CookieHandler jar = CookieHandler.getDefault();
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// holds the reply of page 2 until the new search has shown its rows
		CookieHandler.setDefault(new CookieHandler() {
			@Override
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
				// Only requests whose query ends in "Pages=2" are held. The asked latch tells the
				// test that the page 2 request has started, and release lets it go on.
				if (uri.getQuery().endsWith("Pages=2")) {
					asked.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				// Other lookups go through to the captured handler, so cookies keep working.
				return jar.get(uri, headers);
			}

			@Override
			public void put(URI uri, Map<String, List<String>> headers) throws IOException {
				jar.put(uri, headers);
			}
		});
		ListView list;
		try {
			SearchNewspaperActivity search = Robolectric.buildActivity(SearchNewspaperActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), SearchNewspaperActivity.class).putExtra("searchPath", "日报")).setup().get();
			list = search.findViewById(R.id.lvContent);
			waitFor(() -> rows(list) == 5);
			// the list asks for page 2 itself once page 1 fits on the screen
			search.onScroll(list, 0, 6, 6);
			// Waits up to 20 seconds for the page 2 request to start before searching again.
			assertTrue(asked.await(20, TimeUnit.SECONDS));
			((EditText) search.findViewById(R.id.etSecondKeyword)).setText("阅读");
			((Button) search.findViewById(R.id.btnSecondSearch)).performClick();
			waitFor(() -> rows(list) == 2);
		} finally {
			// Releasing and restoring run even when an assertion fails, so the held request ends
			// and later tests get the original handler.
			release.countDown();
			CookieHandler.setDefault(jar);
		}
		// Waits until no thread of a class nested in SearchResultsActivity is left, so the
		// released page 2 has been handled. It then idles the main looper so any list update that
		// page posted runs before the rows are read.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(SearchResultsActivity.class.getName())));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			titles.add(((SearchResultInfo) ((Map<?, ?>) list.getAdapter().getItem(i)).get("resultInfo")).getTitle());
		}
		// Only the second search's two titles remain; none of the late page 2 rows were added.
		assertEquals(Arrays.asList("市民阅读率持续提高", "全民阅读活动启动"), titles);
	}
}
