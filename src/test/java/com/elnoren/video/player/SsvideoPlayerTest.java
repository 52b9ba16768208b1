/*
 * Exercises SsvideoPlayerActivity for the subscribed series sv1 against MediaPlayerService and
 * FileDownloadService. The static helpers register each service's binder under an Intent naming
 * that service's class, and build the player's intent from a VideoSeriesInfo plus the from and
 * moduleId extras. setUp gives every source 3000 ms of media with a 50 ms preparation delay and
 * keeps the latest MediaPlayer in player. One test plays, pauses, seeks, switches episode and
 * downloads one episode; the other leaves the player before its play list arrives.
 */
package com.elnoren.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoLocalVideoBean;
import com.elnoren.video.database.SqliteLocalVideoDao;
import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.download.FileDownloadService;
import com.gartetor.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class SsvideoPlayerTest extends AppTest {

	private MediaPlayer player;

	/** Registers the player service for binding, as the app's start would run it. */
	public static MediaPlayerService.MediaPlayerBinder bindPlayer(Application app) {
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service.onBind(null);
		// This registration matches bindService calls whose intent equals Intent(app,
		// MediaPlayerService.class), not only calls that match by component name.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService.class),
				new ComponentName(app, MediaPlayerService.class), binder);
		return binder;
	}

	public static FileDownloadService.FileDownloadBinder bindDownloads(Application app) {
		FileDownloadService service = Robolectric.buildService(FileDownloadService.class).create().get();
		FileDownloadService.FileDownloadBinder binder = (FileDownloadService.FileDownloadBinder) service.onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FileDownloadService.class),
				new ComponentName(app, FileDownloadService.class), binder);
		return binder;
	}

	/** The player's intent for a series, as MyVideos (from "subscription") and the course lists send it. */
	public static Intent playerIntent(Application app, String serid, String title, String from, int moduleId) {
		VideoSeriesInfo seriesInfo = new VideoSeriesInfo();
		seriesInfo.setSerid(serid);
		seriesInfo.setTitle(title);
		Bundle bundle = new Bundle();
		bundle.putSerializable("SeriesInfo", seriesInfo);
		// videoType is fixed at 1 for every intent built here.
		bundle.putInt("videoType", 1);
		bundle.putString("from", from);
		bundle.putInt("moduleId", moduleId);
		return new Intent(app, SsvideoPlayerActivity.class).putExtras(bundle);
	}

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 50));
		// Each new MediaPlayer replaces the last one in player, so waits on player follow the
		// episode that is loaded now.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	/** My videos opens a subscribed series: play, pause, seek, summary, another episode from the catalogue, a download. */
	@Test
	public void subscribedVideoPlaysAndQueuesDownload() {
		Application app = RuntimeEnvironment.getApplication();
		MediaPlayerService.MediaPlayerBinder binder = bindPlayer(app);
		bindDownloads(app);
		// Both binders are registered before the activity is set up, so its binds during setup
		// reach them.
		ActivityController<SsvideoPlayerActivity> controller = Robolectric.buildActivity(SsvideoPlayerActivity.class,
				playerIntent(app, "sv1", "图书馆使用指南", "subscription", 0)).setup();
		SsvideoPlayerActivity activity = controller.get();
		waitFor(() -> binder.isPlaying());
		assertEquals("图书馆使用指南 第1集", ((TextView) activity.findViewById(R.id.video_tv_video_name)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.tvSummary)).getText().toString().contains("借书、还书与检索。"));

		activity.findViewById(R.id.video_ib_play_pause).performClick();
		assertTrue(binder.isPaused());
		activity.findViewById(R.id.video_ib_play_pause).performClick();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.video_sb_process_play);
		seekBar.setProgress(2000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		// The seek is checked on the MediaPlayer itself: its position must reach 2000 ms.
		waitFor(() -> player.getCurrentPosition() >= 2000);

		GridView catalog = (GridView) activity.findViewById(R.id.gvContent);
		// getView builds a fresh row for position 1. Its number click switches play to episode 2,
		// whose source ends in sv1_2.mp4.
		catalog.getAdapter().getView(1, null, catalog).findViewById(R.id.tvNum).performClick();
		waitFor(() -> binder.isPlaying() && DataSource.toDataSource("http://media.video.example/media/sv1_2.mp4").equals(shadowOf(player).getDataSource()));
		assertEquals(2, binder.getCurrentEpisode());

		GridView downloads = (GridView) activity.findViewById(R.id.gvDownloadContent);
		// Position 2 of the download grid is the episode stored under video id sv1_3.
		downloads.getAdapter().getView(2, null, downloads).findViewById(R.id.tvNum).performClick();
		SqliteLocalVideoDao dao = SqliteLocalVideoDao.getInstance(app);
		// Status 0 is what the wait takes as finished. After it, the file on disk and the bean's
		// recorded length must both be 40000 bytes.
		waitFor(() -> dao.get("sv1_3").getDownloadStatus() == 0);
		SSVideoLocalVideoBean local = dao.get("sv1_3");
		assertEquals(40000, new File(local.getLocalPath()).length());
		assertEquals(40000, local.getFileLength());
	}

	/** Leaving the player before the series' first page arrives: the page still reaches the service. */
	@Test
	public void playListArrivingAfterThePlayerClosed() {
		Application app = RuntimeEnvironment.getApplication();
		MediaPlayerService.MediaPlayerBinder binder = bindPlayer(app);
		bindDownloads(app);
		ActivityController<SsvideoPlayerActivity> controller = Robolectric.buildActivity(SsvideoPlayerActivity.class,
				playerIntent(app, "sv1", "图书馆使用指南", "subscription", 0)).create();
		// create() without setup() runs only onCreate. Idling the looper then gives the service a
		// loader while its list is still empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(binder.getPlayListLoader() != null && binder.getPlayList().isEmpty());
		// The activity is destroyed before the page arrives, and the page must still fill the
		// binder's list afterwards.
		controller.destroy();
		waitFor(() -> binder.getPlayList().size() > 0);
	}
}
