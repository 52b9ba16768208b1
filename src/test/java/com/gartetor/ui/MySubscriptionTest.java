/*
 * Tests the three subscription grids: newspapers, videos and audio books. Each test subscribes
 * channels through AppTest's subscribe helper, opens the grid screen with an explicit intent, and
 * uses the shared dao to check what was stored. tap builds an item's view from the adapter and
 * clicks it. addFromContentCenter is shared by the video and audio tests: it taps the grid's last
 * position, checks and builds the content-centre screen that tap starts, and adds one channel
 * there. The tests then check the new entry in the dao, and for audio also in the reloaded grid.
 */
package com.gartetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elnoren.video.document.AudioChannelInfo;
import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.player.AudioPlayerActivity3;
import com.elnoren.video.player.SsvideoPlayerActivity;
import com.gartetor.AppTest;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.RssCataInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.ui.contentcenter.ContentCenterNPTabActivity;
import com.gartetor.ui.contentcenter.ContentCenterVideoActivity;
import com.gartetor.ui.rss.RssChannelContentActivity;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class MySubscriptionTest extends AppTest {

	/**
	 * A single dao is built from the Robolectric application for each test instance; every test
	 * reads rows back through it.
	 */
	private final SqliteCollectionsDao dao = SqliteCollectionsDao.getInstance(RuntimeEnvironment.getApplication());

	/** The home grid's local-app tile names its screen in its url. */
	private static <T extends Activity> ActivityController<T> fromHomeTile(Class<T> screen) {
		Intent tile = new Intent().setClassName(RuntimeEnvironment.getApplication(), screen.getName());
		return Robolectric.buildActivity(screen, tile).setup();
	}

	private static void tap(GridView grid, int position) {
		// getView with a null convertView produces a fresh view that is not attached to the grid.
		// performClick therefore fires only a click listener the adapter set on that view itself,
		// never the GridView's item-click listener.
		grid.getAdapter().getView(position, null, grid).performClick();
	}

	/** The subscribed channels of the content centre opened from a grid's add tile, with one more added there. */
	private ListView addFromContentCenter(MySubscriptionActivity activity, GridView grid, String cataId, int channels, int add) {
		// The add tile is tapped at the adapter's last position.
		tap(grid, grid.getAdapter().getCount() - 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContentCenterVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(cataId, ((RssCataInfo) intent.getSerializableExtra("cata")).getCataId());
		Activity center = Robolectric.buildActivity(ContentCenterVideoActivity.class, intent).setup().get();
		ListView list = (ListView) center.findViewById(R.id.lvContent);
		waitFor(() -> list.getAdapter().getCount() == channels);
		// Row 0 must be the channel that was subscribed before this call, so it already reads as
		// added.
		assertEquals("已添加", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvRssChannelAdded)).getText().toString());
		View row = list.getAdapter().getView(add, null, list);
		// Clicks the add button on row add of the centre's list and checks the added label on that
		// same row.
		row.findViewById(R.id.ibtnRssChannelAdd).performClick();
		TextView added = (TextView) row.findViewById(R.id.tvRssChannelAdded);
		// The label changes asynchronously, so the condition watches this row view object rather
		// than a view rebuilt from the adapter.
		waitFor(() -> "已添加".equals(added.getText().toString()));
		return list;
	}

	/** My newspapers: read one, delete one (row and cover), the read one moves first and the order is kept, add opens the content centre. */
	@Test
	public void myNewspapers() {
		subscribe("3001", "温州日报", 2, "guest");
		subscribe("3002", "温州晚报", 2, "guest");
		subscribe("1001", "温图动态", 5, "guest");
		ActivityController<MyNewspapers> controller = fromHomeTile(MyNewspapers.class);
		MyNewspapers activity = controller.get();
		GridView grid = (GridView) activity.findViewById(R.id.gvNewspaper);
		// The condition also requires the cover file for "3001" to exist. The later delete can
		// then prove that the file was removed.
		waitFor(() -> grid.getAdapter().getCount() == 3 && new File(PathUtil.getLocalSiteCoverPath("3001")).exists());

		// Position 1 is "3002"; the started intent must carry that channel.
		tap(grid, 1);
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals(RssChannelContentActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("温州晚报", ((RssChannelInfo) read.getParcelableExtra("channelInfo")).getChannel());
		// Pausing and resuming reloads the grid, and the channel just read moves to index 0.
		controller.pause().resume();
		assertEquals("3002", ((RssChannelInfo) grid.getAdapter().getItem(0)).getUuid());

		((ToggleButton) activity.findViewById(R.id.editBtn)).setChecked(true);
		// In edit mode a tap selects the item instead of opening it. Position 1 is now "3001",
		// because "3002" moved first.
		tap(grid, 1);
		activity.findViewById(R.id.btnDel).performClick();
		// Deleting removes the dao row for "3001" under the same school and user arguments,
		// together with its cover file.
		assertNull(dao.getSiteInfo("3001", 963, "guest"));
		assertFalse(new File(PathUtil.getLocalSiteCoverPath("3001")).exists());
		assertEquals(1, grid.getAdapter().getCount());
		// Back first leaves edit mode, which unchecks the toggle.
		activity.onBackPressed();
		assertFalse(((ToggleButton) activity.findViewById(R.id.editBtn)).isChecked());

		// After the delete the adapter count is 1, and position 1, just past that one item, opens
		// the content centre for newspapers.
		tap(grid, 1);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContentCenterNPTabActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("-2", ((RssCataInfo) add.getSerializableExtra("cata")).getCataId());
		controller.pause().stop().destroy();
		// After destroy, the stored order of "3002" is 0, so the reordering has been saved.
		assertEquals(0, dao.getSiteInfo("3002", 963, "guest").getOrder());
	}

	/** My videos: a tile plays its series; the content centre lists the video channels and adds one. */
	@Test
	public void myVideos() {
		subscribe("oc1", "红楼梦人物谈", 3, "guest");
		MyVideos activity = fromHomeTile(MyVideos.class).get();
		GridView grid = (GridView) activity.findViewById(R.id.gvVideo);
		// One subscription gives a count of 2, and position 0 is the subscribed series.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		tap(grid, 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(SsvideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("oc1", ((VideoSeriesInfo) play.getSerializableExtra("SeriesInfo")).getSerid());
		assertEquals(1, play.getIntExtra("videoType", 0));
		assertEquals("subscription", play.getStringExtra("from"));
		// The resource type extra is 3, the same value later read from the dao for the video added
		// in the centre.
		assertEquals(3, play.getIntExtra("resourceType", 0));

		// The video centre uses cata "-3" and lists 4 channels; row 1 is added, and the dao row
		// appears as "oc2".
		addFromContentCenter(activity, grid, "-3", 4, 1);
		waitFor(() -> dao.getSiteInfo("oc2", 963, "guest") != null);
		assertEquals(3, dao.getSiteInfo("oc2", 963, "guest").getResourceType());
	}

	/** My audio books: a tile opens the audio player; an audio book added in the content centre shows in the grid. */
	@Test
	public void myAudios() {
		subscribe("a100", "三国演义", 4, "guest");
		ActivityController<MyAudios> controller = fromHomeTile(MyAudios.class);
		MyAudios activity = controller.get();
		GridView grid = (GridView) activity.findViewById(R.id.gvAudio);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		tap(grid, 0);
		// The audio player is started for a result, so the started intent is read from the
		// for-result record.
		Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AudioPlayerActivity3.class.getName(), play.getComponent().getClassName());
		assertEquals("a100", ((AudioChannelInfo) play.getSerializableExtra("audioInfo")).getDxid());

		addFromContentCenter(activity, grid, "-4", 2, 1);
		waitFor(() -> dao.getSiteInfo("a200", 963, "guest") != null);
		// Pausing and resuming reloads the grid so that the audio book stored by the centre shows
		// up.
		controller.pause().resume();
		waitFor(() -> grid.getAdapter().getCount() == 3);
		// The added book lands at index 1, after the existing "a100" entry.
		assertEquals("唐诗三百首", ((RssChannelInfo) grid.getAdapter().getItem(1)).getChannel());
	}
}
