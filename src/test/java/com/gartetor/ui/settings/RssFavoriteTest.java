/*
 * Checks the favourites screen. Rows inserted for guest are listed, with the second insert at
 * position 0, and their covers are saved to the local cover paths. Tapping an item opens the
 * reader pager at that index, and unfavouriting from the reader removes the row. Pausing and
 * resuming the list screen reloads it.
 */
package com.gartetor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.gartetor.AppTest;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.ui.rss.RssChannelContentReadActivity;
import com.gartetor.ui.rss.RssChannelContentTest;
import com.gartetor.ui.rss.RssViewPagerFragmentAdapter;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class RssFavoriteTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a complete favourite whose cover URL and source URL are both derived from id. These
	 * rows are what the list and the cover download read.
	 */
	private void favorite(SqliteFavoriteDao dao, String id, String title) {
		RssFavoriteInfo info = new RssFavoriteInfo();
		info.setNewsId(id);
		info.setTitle(title);
		info.setCover("http://content.m.service.example/rss/cover/" + id + ".png");
		info.setArticle("<p>" + title + "的全文</p>");
		info.setSource("温州图书馆");
		info.setSourceUrl("http://www.wzlib.example/news/" + id);
		info.setResourceType(5);
		dao.insert(info);
	}

	@Test
	public void favouritesAreListedWithCoversOpenAtTheTappedItemAndReloadWhenChanged() {
		SqliteFavoriteDao dao = SqliteFavoriteDao.getInstance(app, "guest");
		favorite(dao, "101", "开馆时间调整");
		favorite(dao, "104", "数字资源试用");
		ActivityController<RssFavoriteActivity> controller = Robolectric.buildActivity(RssFavoriteActivity.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.lvRssChannelContent);
		waitFor(() -> list.getCount() == 2);
		assertEquals("数字资源试用", ((RssChannelItemInfo) list.getItemAtPosition(0)).getTitle());
		// Covers are written to PathUtil.getLocalCoverPath for each news id.
		waitFor(() -> new File(PathUtil.getLocalCoverPath("101")).exists() && new File(PathUtil.getLocalCoverPath("104")).exists());

		// Position 1 holds item 101, so the reader opens with 2 pages and the pager at 1.
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(RssChannelContentReadActivity.class.getName(), intent.getComponent().getClassName());
		RssChannelContentReadActivity reader = Robolectric.buildActivity(RssChannelContentReadActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.vpReadContent);
		waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
		RssViewPagerFragmentAdapter pages = (RssViewPagerFragmentAdapter) pager.getAdapter();
		// The collect button is clicked only after it is enabled on the current page.
		waitFor(() -> pages.getPrimaryFragment() != null && pages.getPrimaryFragment().getView() != null
				&& pages.getPrimaryFragment().getView().findViewById(R.id.rss_read_collect).isEnabled());
		View collect = pages.getPrimaryFragment().getView().findViewById(R.id.rss_read_collect);
		collect.performClick();
		// Tapping removes favourite 101 and switches the icon to the uncollected drawable.
		waitFor(() -> RssChannelContentTest.icon(collect) == R.drawable.rss_uncollected);
		assertFalse(dao.exist("101"));

		// A pause and resume reloads the list, leaving only item 104.
		controller.pause().resume();
		waitFor(() -> list.getCount() == 1);
		assertTrue(dao.exist("104"));
	}
}
