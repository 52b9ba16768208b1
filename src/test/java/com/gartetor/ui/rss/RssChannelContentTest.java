/*
 * Tests the channel article list and reader. Stored rows show first, pull-to-refresh and scrolling
 * to the end load server pages, and tapping an item opens the pager on it and marks it read for
 * guest. The article fragment applies the saved font level, stores the article body and toggles
 * the favourite. open builds the activity from an RssChannelInfo extra. title and count skip the
 * pull-to-refresh list's header and footer views, and drag synthesises a vertical pull.
 */
package com.gartetor.ui.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.gartetor.AppTest;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.dao.SqliteUserSettingDao;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssSiteInfo;
import com.gartetor.document.UserSettingInfo;
import com.gartetor.widget.PullToRefreshListView;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RssChannelContentTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * In these tests the uuid is also the key passed to SqliteSiteDao.getInstance, so rows
	 * inserted under "1001" belong to the opened channel.
	 */
	private RssChannelContentActivity open(String uuid, int type) {
		RssChannelInfo channel = new RssChannelInfo();
		channel.setUuid(uuid);
		channel.setChannel("温图动态");
		channel.setResourceType(type);
		return Robolectric.buildActivity(RssChannelContentActivity.class, new Intent(app, RssChannelContentActivity.class)
				.putExtra("channelInfo", channel)).setup().get();
	}

	private String title(PullToRefreshListView list, int i) {
		// Adapter positions include the header views, so data index i sits at
		// getHeaderViewsCount() + i.
		return ((RssChannelItemInfo) list.getAdapter().getItem(list.getHeaderViewsCount() + i)).getTitle();
	}

	private int count(PullToRefreshListView list) {
		// getCount includes headers and footers. For example, 22 rows with one header and one
		// footer give 20 items.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The favourite button's icon: it changes once a toggle has been stored. */
	public static int icon(View collect) {
		return shadowOf(((ImageView) collect).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The down event is at y 10, and the move and up events are at 10 + dy, 50 ms apart. A
	 * positive dy pulls downward.
	 */
	private void drag(PullToRefreshListView list, float dy) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	@Test
	public void cachedItemsThenServerPagesRefreshAndAnArticleOpensMarkedRead() {
		RssSiteInfo cached = new RssSiteInfo();
		cached.setId("90");
		cached.setTitle("缓存的文章");
		cached.setPubData("2024-06-01 08:00");
		SqliteSiteDao siteDao = SqliteSiteDao.getInstance(app, "1001");
		// This row goes into channel 1001's store before the activity opens, so it is the first
		// thing the list can show.
		siteDao.insert(cached);

		String port = System.getProperty("http.proxyPort");
		// The HTTP proxy port is set to 1 only while the activity opens and loads, then restored
		// in finally, so the first load shows only the stored row.
		System.setProperty("http.proxyPort", "1");
		RssChannelContentActivity activity;
		PullToRefreshListView list;
		try {
			activity = open("1001", 5);
			list = (PullToRefreshListView) activity.findViewById(R.id.lvRssChannelContent);
			// The wait ends when the loading spinner is no longer visible.
			waitFor(() -> activity.findViewById(R.id.pbRssChannelContentWait).getVisibility() != View.VISIBLE);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(1, count(list));
		assertEquals("缓存的文章", title(list, 0));

		// A 400 px pull starts a refresh, and once it ends the list holds the first server page of
		// 20 items.
		drag(list, 400);
		assertTrue(list.isRefreshing());
		waitFor(() -> !list.isRefreshing());
		assertEquals(20, count(list));
		assertEquals("温图动态：开馆时间调整", title(list, 0));

		// Reporting the first visible row as 0 with all rows visible counts as reaching the end,
		// which loads 5 more items for 25 in all.
		activity.onScroll(list, 0, list.getCount(), list.getCount());
		waitFor(() -> count(list) == 25);

		// Tapping data index 1 moves the pager to page 1 and adds guest to item 102's readers at
		// once. The article body is stored later.
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + 1);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vpReadContent);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(siteDao.getSiteInfo("102").getAlreadyReadedUsers().contains("guest"));
		waitFor(() -> siteDao.getSiteInfo("102").getArticle() != null);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void articleShowsAtTheSavedFontSizeIsCachedAndTogglesFavourite() {
		UserSettingInfo setting = new UserSettingInfo();
		setting.setUsername("guest");
		// With level 2 stored, the article loads at text zoom 125. Later one tap on the text
		// button sets level 0 and zoom 85.
		setting.setRssFontLevel(2);
		SqliteUserSettingDao.getInstance(app).insertOrUpdate(setting);
		RssChannelContentActivity activity = open("1001", 5);
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.lvRssChannelContent);
		waitFor(() -> count(list) == 20);
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		RssViewPagerFragmentAdapter pages = (RssViewPagerFragmentAdapter) ((ViewPager) activity.findViewById(R.id.vpReadContent)).getAdapter();
		// The primary fragment stays null until the pager has set up its current page.
		waitFor(() -> pages.getPrimaryFragment() != null);
		RssArticleFragment fragment = (RssArticleFragment) pages.getPrimaryFragment();
		WebView web = (WebView) fragment.getView().findViewById(R.id.wvArticle);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("开馆时间调整：详细内容见本文"));
		assertEquals(125, web.getSettings().getTextZoom());
		// The loaded body is written into channel 1001's row 101, which is how later offline reads
		// find it.
		assertTrue(SqliteSiteDao.getInstance(app, "1001").getSiteInfo("101").getArticle().contains("开馆时间调整"));

		SqliteFavoriteDao favoriteDao = SqliteFavoriteDao.getInstance(app, "guest");
		View collect = fragment.getView().findViewById(R.id.rss_read_collect);
		// Each tap stores the toggle before the icon changes. Adding also raises the favourite
		// version above 0, and the second tap removes the row again.
		collect.performClick();
		waitFor(() -> icon(collect) == R.drawable.rss_collected);
		assertTrue(favoriteDao.exist("101"));
		assertTrue(RssSharedData.getFavoriteVersion(app) > 0);
		collect.performClick();
		waitFor(() -> icon(collect) == R.drawable.rss_uncollected);
		assertFalse(favoriteDao.exist("101"));

		fragment.getView().findViewById(R.id.rss_read_text).performClick();
		assertEquals(85, web.getSettings().getTextZoom());
		assertEquals(0, SqliteUserSettingDao.getInstance(app).get("guest").getRssFontLevel());
	}
}
