/*
 * Exercises the newspaper tab of the content center. It covers the hot, all and by-area views in
 * the list fragment, paging by scrolling to the end, subscribing from a row, and reading a paper
 * from an area list. build prepares a controller whose intent carries an RssCataInfo for the
 * category. open runs the full lifecycle. allBeforeHotArrives instead advances the lifecycle by
 * hand so a tab can be tapped before the view is visible.
 */
package com.gartetor.ui.contentcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.support.v4.app.ListFragment;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.AppTest;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.RssCataInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.ui.MyNewspapers;
import com.gartetor.ui.rss.RssChannelContentActivity;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class ContentCenterNPTest extends AppTest {

	private static ActivityController<ContentCenterNPTabActivity> build() {
		// Name "报纸", resource type 2 and id "-2" are the category fields the tab activity receives
		// in the "cata" extra.
		RssCataInfo cata = new RssCataInfo();
		cata.setCataName("报纸");
		cata.setResourceType(2);
		cata.setCataId("-2");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentCenterNPTabActivity.class).putExtra("cata", cata);
		return Robolectric.buildActivity(ContentCenterNPTabActivity.class, intent);
	}

	private static ContentCenterNPTabActivity open() {
		return build().setup().get();
	}

	private static ListFragment list(ContentCenterNPTabActivity activity) {
		// The fragment is looked up again on each call, because a tab tap can replace whatever
		// sits in flNPList.
		return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flNPList);
	}

	/** Hot and all newspapers page by page; "add" subscribes, and the newspaper then shows in My newspapers. */
	@Test
	public void hotAllPagingAndAdd() {
		ContentCenterNPTabActivity activity = open();
		// The hot view shows 8 items. Tapping All replaces it with a first page of 24.
		waitFor(() -> list(activity).getListAdapter() != null && list(activity).getListAdapter().getCount() == 8);
		activity.findViewById(R.id.rbAll).performClick();
		waitFor(() -> list(activity).getListAdapter().getCount() == 24);
		ListView lv = list(activity).getListView();
		// Selecting position 24, one past the last index 23, reaches the end of the list and loads
		// the next page: 24 plus 6 gives 30, with index 29 the last item.
		lv.setSelection(24);
		waitFor(() -> list(activity).getListAdapter().getCount() == 30);
		assertEquals("珠海特区报", ((RssChannelInfo) list(activity).getListAdapter().getItem(29)).getChannel());

		// A row built with a null convertView is a fresh view, so its add button acts on adapter
		// item 0.
		View row = lv.getAdapter().getView(0, null, lv);
		row.findViewById(R.id.ibtnRssChannelAdd).performClick();
		waitFor(() -> "已添加".equals(((TextView) row.findViewById(R.id.tvRssChannelAdded)).getText().toString()));
		// The subscription is stored under channel id "3001" for guest with owner 963.
		assertNotNull(SqliteCollectionsDao.getInstance(activity).getSiteInfo("3001", 963, "guest"));
		// A second freshly built row also shows the added label, so the state lives in the
		// adapter's data and not just in the clicked view.
		TextView added = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvRssChannelAdded);
		assertEquals("已添加", added.getText().toString());
		MyNewspapers mine = Robolectric.buildActivity(MyNewspapers.class).setup().get();
		GridView grid = (GridView) mine.findViewById(R.id.gvNewspaper);
		// My newspapers then lists 2 papers, with the one named first checked at index 0.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("温州日报", ((RssChannelInfo) grid.getAdapter().getItem(0)).getChannel());
	}

	/** "All" tapped before the hot list arrives: the replaced hot list's late answer is dropped, and all newspapers show. */
	@Test
	public void allBeforeHotArrives() {
		// The lifecycle stops at resume, before visible, so All is tapped while the hot request is
		// still outstanding.
		ActivityController<ContentCenterNPTabActivity> controller = build().create().start().postCreate(null).resume();
		ContentCenterNPTabActivity activity = controller.get();
		activity.findViewById(R.id.rbAll).performClick();
		controller.visible();
		waitFor(() -> list(activity).getListAdapter().getCount() == 24);
	}

	/** Newspapers by area: an area opens its own list, a tap reads a newspaper, and back returns the area's place. */
	@Test
	public void byAreaAndRead() {
		ContentCenterNPTabActivity activity = open();
		activity.findViewById(R.id.rbArea).performClick();
		ExpandableListView areas = (ExpandableListView) activity.findViewById(R.id.elvArea);
		waitFor(() -> areas.getExpandableListAdapter().getGroupCount() == 4);
		// Flat position 1 with id 0 opens the second area, and its name travels in the "bundle"
		// extra.
		areas.performItemClick(null, 1, 0);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Bundle bundle = started.intent.getBundleExtra("bundle");
		assertEquals("北京", bundle.getString("areaName"));

		// The area screen is built from the content center's own intent, so it shows the same area
		// name as its title.
		NPCommonListFragmentActivity area = Robolectric.buildActivity(NPCommonListFragmentActivity.class, started.intent).setup().get();
		ListFragment fragment = (ListFragment) area.getSupportFragmentManager().findFragmentById(android.R.id.content);
		waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 7);
		assertEquals("北京", ((TextView) fragment.getView().findViewById(R.id.tvTitle)).getText().toString());
		// Tapping the first paper starts RssChannelContentActivity with the channel in
		// "channelInfo" and "contentCenter" in "from".
		fragment.getListView().performItemClick(null, 0, 0);
		Intent read = shadowOf(area).getNextStartedActivityForResult().intent;
		assertEquals(RssChannelContentActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("人民日报", ((RssChannelInfo) read.getParcelableExtra("channelInfo")).getChannel());
		assertEquals("contentCenter", read.getStringExtra("from"));

		// Back returns RESULT_OK with groupPosition 1, the area that was opened, so the caller can
		// restore its place.
		area.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(area).getResultCode());
		assertEquals(1, shadowOf(area).getResultIntent().getIntExtra("groupPosition", -1));
	}
}
