/*
 * Plays audio series through MediaPlayerService using Robolectric's ShadowMediaPlayer, opening
 * AudioPlayerActivity3 or AudioPlayerActivity. It checks the episode, the position, the play
 * list's pages, the notification and what SqlitePlayListDao saves. setUp gives every source 3000
 * ms of media and a 50 ms preparation delay, and keeps the latest created MediaPlayer in player.
 * newService builds a fresh service and registers its binder, so the activity's bindService
 * reaches it. Each test waits on the binder's state and moves the main looper on with idle.
 */
package com.elnoren.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.database.SqlitePlayListDao;
import com.elnoren.video.document.AudioActionModule;
import com.elnoren.video.document.AudioChannelInfo;
import com.gartetor.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class AudioPlayerTest extends AppTest {

	private Application app;
	private MediaPlayer player;
	private ServiceController<MediaPlayerService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo(3000, 50) means a 3000 ms duration and a 50 ms preparation delay, so an
		// episode seeked to 2000 ms ends about a second later.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 50));
		// Each new MediaPlayer replaces the previous one in player, so asserts on player always
		// concern the latest one created.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	private Intent audioIntent(Class<? extends Activity> player, String dxid, String name) {
		AudioChannelInfo audioInfo = new AudioChannelInfo();
		audioInfo.setDxid(dxid);
		audioInfo.setName(name);
		return new Intent(app, player).putExtra("audioInfo", audioInfo);
	}

	/** A new player service, as the activity's startService creates one, handed to its bindService. */
	private MediaPlayerService.MediaPlayerBinder newService() {
		service = Robolectric.buildService(MediaPlayerService.class).create();
		MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service.get().onBind(null);
		// Registering the binder for this component makes bindService calls for it return this
		// binder. Calling newService again points later binds at the new service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), binder);
		return binder;
	}

	private static void idle(long ms) {
		// idleFor moves the main looper's clock forward by ms and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** My audio books opens AudioPlayerActivity3; it resumes the saved episode and plays on in the service across a page. */
	@Test
	public void audioBookPlaysInServiceAcrossPages() throws Exception {
		// frames come with the clock, so the grid's smooth scroll ends
		ShadowChoreographer.setPaused(true);
		SSVideoPlayListBean saved = new SSVideoPlayListBean();
		saved.setStrSeriesId("a100");
		saved.setnCurrentPlay(50);
		saved.setnCurrentPlayTime(1000);
		// Saved state for a100 is episode 50 at 1000 ms, which the activity is expected to resume
		// from.
		SqlitePlayListDao.getInstance(app).insert(saved);
		MediaPlayerService.MediaPlayerBinder binder = newService();

		ActivityController<AudioPlayerActivity3> controller = Robolectric.buildActivity(AudioPlayerActivity3.class,
				audioIntent(AudioPlayerActivity3.class, "a100", "三国演义")).setup();
		Activity activity = controller.get();
		waitFor(() -> binder.isPlaying());
		assertEquals("三国演义", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		// 50 grid items is one page of the play list; the later size of 100 is two pages.
		assertEquals(50, ((GridView) activity.findViewById(R.id.gvContent)).getAdapter().getCount());
		assertEquals(50, binder.getCurrentEpisode());
		assertTrue(player.getCurrentPosition() >= 1000);
		assertEquals("a100", IMediaPlayerControler.Stub.asInterface(binder).getSeriesId());

		View play = activity.findViewById(R.id.ibtn_play);
		play.performClick();
		assertTrue(binder.isPaused());
		play.performClick();
		assertTrue(binder.isPlaying());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar_play);
		seekBar.setProgress(2000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle(100);
		// The third argument is the delta: any progress from 1400 to 2600 passes, since playing
		// keeps moving the bar.
		assertEquals(2000, seekBar.getProgress(), 600);

		// the end of the last loaded episode loads page 2 and plays episode 51
		waitFor(() -> binder.getCurrentEpisode() == 51 && binder.isPlaying());
		assertEquals(100, binder.getPlayList().size());

		// Pausing and stopping the activity leaves playback to the service, which must then show
		// exactly one notification, for episode 51.
		controller.pause().stop();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		View notify = shadowOf(nm).getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
		assertEquals("三国演义 第51集", ((TextView) notify.findViewById(R.id.tvNotifyText)).getText().toString());
		// The PAUSE_ACTION broadcast alone, with no activity running, must pause the binder within
		// 10 ms of looper time.
		app.sendBroadcast(new Intent(AudioActionModule.PAUSE_ACTION));
		idle(10);
		assertTrue(binder.isPaused());

		service.destroy();
		SSVideoPlayListBean played = SqlitePlayListDao.getInstance(app).fetchBySeriesId("a100");
		assertEquals(51, played.getnCurrentPlay());
		// episode 51 was paused at once: its own position, not the one episode 50 had reached
		assertTrue(String.valueOf(played.getnCurrentPlayTime()), played.getnCurrentPlayTime() < 500);

		// reopened on episode 51, moved to 1.5 s, then episode 52 picked and the player left while it loads
		MediaPlayerService.MediaPlayerBinder reopened = newService();
		controller = Robolectric.buildActivity(AudioPlayerActivity3.class, audioIntent(AudioPlayerActivity3.class, "a100", "三国演义")).setup();
		waitFor(() -> reopened.getCurrentEpisode() == 51 && reopened.isPlaying());
		seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar_play);
		seekBar.setProgress(1500);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle(600);
		GridView grid = (GridView) controller.get().findViewById(R.id.gvContent);
		// getView builds a fresh row for position 1 rather than finding the one on screen. Its
		// number click picks the episode the asserts below expect to be 52.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.tvNum).performClick();
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		service.destroy();
		played = SqlitePlayListDao.getInstance(app).fetchBySeriesId("a100");
		assertEquals(52, played.getnCurrentPlay());
		// Time 0 shows that the save took the new episode's own position, not the 1500 ms or more
		// reached in episode 51.
		assertEquals(0, played.getnCurrentPlayTime());
		MediaPlayerService.MediaPlayerBinder third = newService();
		Robolectric.buildActivity(AudioPlayerActivity3.class, audioIntent(AudioPlayerActivity3.class, "a100", "三国演义")).setup();
		waitFor(() -> third.getCurrentEpisode() == 52 && third.isPlaying());
		// player is the MediaPlayer created for the third service, so a position under 500 ms
		// shows episode 52 started near its beginning.
		assertTrue(player.getCurrentPosition() < 500);
	}

	/** A source that never opens is opened twice, then left stopped: by the service and by AudioPlayerActivity alone. */
	@Test
	public void failingSourceIsRetriedOnceThenStopped() throws Exception {
		// A null MediaInfo leaves the shadow player nothing to open for any source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		int[] opened = { 0 };
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
			// More than 5 creations fail the test at once, so a retry loop cannot run on
			// unnoticed.
			if (++opened[0] > 5) {
				throw new AssertionError("source opened " + opened[0] + " times");
			}
		});
		MediaPlayerService.MediaPlayerBinder binder = newService();
		Robolectric.buildActivity(AudioPlayerActivity3.class, audioIntent(AudioPlayerActivity3.class, "a100", "三国演义")).setup();
		waitFor(() -> opened[0] >= 2);
		// Another second of looper time with the count still at 2 shows there was no third
		// attempt.
		idle(1000);
		assertEquals(2, opened[0]);
		assertFalse(binder.isPlaying());

		opened[0] = 0;
		Robolectric.buildActivity(AudioPlayerActivity.class, audioIntent(AudioPlayerActivity.class, "a200", "唐诗三百首")).setup();
		waitFor(() -> opened[0] >= 2);
		idle(1000);
		assertEquals(2, opened[0]);
	}

	/** AudioPlayerActivity plays a series on its own: next episode at the end, progress saved on back. */
	@Test
	public void standaloneAudioPlayerPlaysNextAndSaves() throws Exception {
		ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class,
				audioIntent(AudioPlayerActivity.class, "a200", "唐诗三百首")).setup();
		AudioPlayerActivity activity = controller.get();
		GridView grid = (GridView) activity.findViewById(R.id.gvContent);
		// 12 items for a200 and a time text ending in /00:03, which is the 3000 ms duration.
		waitFor(() -> grid.getAdapter().getCount() == 12 && ((TextView) activity.findViewById(R.id.tv_current_time)).getText().toString().endsWith("/00:03"));
		// The data source turning to a200_2 shows that episode 1 ran out and the next one was
		// opened.
		waitFor(() -> DataSource.toDataSource("http://media.video.example/media/a200_2.mp3").equals(shadowOf(player).getDataSource()));
		idle(1000);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		SSVideoPlayListBean saved = SqlitePlayListDao.getInstance(app).fetchBySeriesId("a200");
		assertEquals(2, saved.getnCurrentPlay());
		assertFalse(saved.getnCurrentPlayTime() == 0);
	}
}
