/*
 * Tests the micro-video screen, whose fragment tagged "TittleVideoFragment" holds a pager of pages
 * that can themselves hold pagers. page finds any such pager page by FragmentPagerAdapter's tag,
 * both for the outer pages and for the inner pages of the downloads page. The first test reads the
 * hot list and opens a video in the player. The second test prepares a paused download with a
 * partial file and three queued ones. It then resumes the paused one, checks every file, and plays
 * and deletes a finished one. For this it uses ShadowMediaPlayer hooks and the player and download
 * services bound through SsvideoPlayerTest.
 */
package com.gartetor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elnoren.video.database.SSVideoLocalVideoBean;
import com.elnoren.video.database.SqliteLocalVideoDao;
import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.download.FileDownloadService;
import com.elnoren.video.player.MediaPlayerService;
import com.elnoren.video.player.SsvideoPlayerActivity;
import com.elnoren.video.player.SsvideoPlayerTest;
import com.gartetor.AppTest;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class TittleVideoActivityTest extends AppTest {

	/**
	 * Set by the MediaPlayer create listener, so it always holds the most recently created player.
	 */
	private MediaPlayer player;

	/** The page fragment a pager shows at position. */
	private static Fragment page(Fragment parent, int position) {
		// The tag has the form "android:switcher:<pager id>:<position>"; the result is null until
		// that page exists.
		return parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpContent + ":" + position);
	}

	private static Fragment pages(TittleVideoActivity activity) {
		return activity.getSupportFragmentManager().findFragmentByTag("TittleVideoFragment");
	}

	private static void showPage(TittleVideoActivity activity, int position) {
		((RadioGroup) ((ViewGroup) pages(activity).getView()).getChildAt(1)).getChildAt(position).performClick();
		waitFor(() -> page(pages(activity), position) != null && page(pages(activity), position).getView() != null);
	}

	private static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.lvContent);
	}

	/** The micro-video screen: hot videos by downloads, all videos on the category page, a video opens the player. */
	@Test
	public void microVideosListAndOpenPlayer() {
		TittleVideoActivity activity = Robolectric.buildActivity(TittleVideoActivity.class).setup().get();
		assertEquals("微视频", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		// Outer page 0 holds its own pager, and the first page of that inner pager is the hot list
		// with 3 videos.
		waitFor(() -> page(pages(activity), 0) != null && page(page(pages(activity), 0), 0) != null
				&& list(page(page(pages(activity), 0), 0)).getCount() == 3);
		ListView hot = list(page(page(pages(activity), 0), 0));
		assertEquals("一分钟读懂楠溪江", ((VideoSeriesInfo) hot.getItemAtPosition(0)).getTitle());

		showPage(activity, 1);
		ListView category = list(page(pages(activity), 1));
		waitFor(() -> category.getCount() == 3);
		// Item 2 of the category list is "mv3", and its player intent carries moduleId 2.
		category.performItemClick(null, 2, 2);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SsvideoPlayerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("mv3", ((VideoSeriesInfo) next.getSerializableExtra("SeriesInfo")).getSerid());
		assertEquals(2, next.getIntExtra("moduleId", 0));
	}

	private static SSVideoLocalVideoBean localVideo(String id, int status) {
		SSVideoLocalVideoBean bean = new SSVideoLocalVideoBean();
		bean.setSeriesId("mv1");
		bean.setVideoId(id);
		bean.setVideoName(id);
		bean.setRemoteUrl("http://media.video.example/media/" + id + ".mp4");
		// The local file goes in the app's files dir and is named after the id, so every episode
		// gets its own path.
		bean.setLocalPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), id + ".mp4").getPath());
		// The test uses 2 for the paused episode and 1 for queued ones, and it expects 3 for an
		// episode that is waiting for a slot.
		bean.setDownloadStatus(status);
		bean.setModule(2);
		return bean;
	}

	/** Downloads page: a paused download resumes from its partial file, queued ones wait for a free slot, a finished one plays from its file, edit mode deletes. */
	@Test
	public void downloadsResumeWaitPlayAndDelete() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Every data source reports a duration of 3000 ms and a preparation delay of 50 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 50));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		MediaPlayerService.MediaPlayerBinder playerBinder = SsvideoPlayerTest.bindPlayer(app);
		FileDownloadService.FileDownloadBinder downloadBinder = SsvideoPlayerTest.bindDownloads(app);
		SqliteLocalVideoDao dao = SqliteLocalVideoDao.getInstance(app);
		SSVideoLocalVideoBean paused = localVideo("mv1_1", 2);
		// 10000 zero bytes stand in for the partial download from which the paused episode
		// resumes.
		try (FileOutputStream out = new FileOutputStream(paused.getLocalPath())) {
			out.write(new byte[10000]);
		}
		dao.insert(paused);
		// the player queues three episodes: two run, the third waits for a slot
		for (int i = 2; i <= 4; i++) {
			dao.insert(localVideo("mv1_" + i, 1));
			downloadBinder.start(dao.get("mv1_" + i), null);
		}
		assertEquals(3, dao.get("mv1_4").getDownloadStatus());
		TittleVideoActivity activity = Robolectric.buildActivity(TittleVideoActivity.class).setup().get();
		showPage(activity, 2);
		Fragment downloads = page(pages(activity), 2);
		// Only page 1's view is awaited; page 0's view is read right afterwards without its own
		// check.
		waitFor(() -> page(downloads, 1) != null && page(downloads, 1).getView() != null);
		ViewGroup downloading = (ViewGroup) page(downloads, 0).getView().findViewById(R.id.downloadContainer);
		ViewGroup finished = (ViewGroup) page(downloads, 1).getView().findViewById(R.id.downloadContainer);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEdit).getVisibility());
		// The first group in the downloading list; its child 1 is the paused episode.
		ViewGroup group = (ViewGroup) downloading.getChildAt(0);
		assertEquals("已暂停", ((TextView) group.getChildAt(1).findViewById(R.id.tvItemState)).getText().toString());
		group.getChildAt(1).performClick();
		// Done when no row reports status 2 and the downloading list is empty.
		waitFor(() -> dao.getDownloading(2).isEmpty() && downloading.getChildCount() == 0);
		for (int i = 1; i <= 4; i++) {
			// Every file ends at 40000 bytes, including the resumed one that started at 10000.
			assertEquals(40000, new File(dao.get("mv1_" + i).getLocalPath()).length());
		}
		// the resumed one kept its first 10000 bytes
		assertArrayEquals(new byte[10000], Arrays.copyOf(Files.readAllBytes(new File(paused.getLocalPath()).toPath()), 10000));

		ViewGroup finishedGroup = (ViewGroup) finished.getChildAt(0);
		// The finished group has 5 children, of which the four episodes are at indices 1 to 4;
		// index 0 is never used as an episode here.
		assertEquals(5, finishedGroup.getChildCount());
		finishedGroup.getChildAt(1).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		// A finished episode plays with videoType 0, unlike the subscription grid's 1.
		assertEquals(0, play.getIntExtra("videoType", -1));
		Robolectric.buildActivity(SsvideoPlayerActivity.class, play).setup();
		waitFor(() -> playerBinder.isPlaying());
		// The player's data source is the resumed episode's local path, not its remote URL.
		assertEquals(DataSource.toDataSource(paused.getLocalPath()), shadowOf(player).getDataSource());

		activity.findViewById(R.id.btnEdit).performClick();
		// The group is fetched again after switching to edit mode, in case the container rebuilt
		// its children.
		finishedGroup = (ViewGroup) finished.getChildAt(0);
		// In edit mode the state icon deletes the episode, removing both the dao row and the file.
		finishedGroup.getChildAt(1).findViewById(R.id.ivDownloadState).performClick();
		assertNull(dao.get("mv1_1"));
		assertFalse(new File(paused.getLocalPath()).exists());
		assertEquals(4, finishedGroup.getChildCount());
	}
}
