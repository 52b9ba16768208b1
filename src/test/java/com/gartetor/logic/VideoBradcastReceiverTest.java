/*
 * Checks that playing and downloading an open-course video reach the statistics, observed as exact
 * messages under the "StatWrapper" log tag. The player and download services are bound through
 * SsvideoPlayerTest's helpers before the player activity is built, so the activity finds both
 * running. Playback has to start before the play event is checked. A download cell is tapped only
 * afterwards.
 */
package com.gartetor.logic;

import android.app.Application;
import android.widget.GridView;

import com.elnoren.video.R;
import com.elnoren.video.player.MediaPlayerService;
import com.elnoren.video.player.SsvideoPlayerActivity;
import com.elnoren.video.player.SsvideoPlayerTest;
import com.gartetor.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

public class VideoBradcastReceiverTest extends AppTest {

	/**
	 * The match is exact equality, so the id suffix after the event name has to match as well.
	 */
	private static boolean logged(String event) {
		return ShadowLog.getLogsForTag("StatWrapper").stream().anyMatch(item -> item.msg.equals(event));
	}

	/** Playing and downloading an open course reach the statistics through the manifest's receiver. */
	@Test
	public void openCoursePlayAndDownloadAreCounted() {
		Application app = RuntimeEnvironment.getApplication();
		// Every media source reports a 3000 ms duration and a 50 ms preparation delay, so prepare
		// completes and binder.isPlaying() can turn true.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 50));
		MediaPlayerService.MediaPlayerBinder binder = SsvideoPlayerTest.bindPlayer(app);
		SsvideoPlayerTest.bindDownloads(app);
		SsvideoPlayerActivity activity = Robolectric.buildActivity(SsvideoPlayerActivity.class,
				SsvideoPlayerTest.playerIntent(app, "oc1", "红楼梦人物谈", "opencource", 1)).setup().get();
		waitFor(() -> binder.isPlaying());
		waitFor(() -> logged("OpenCourseShowVideo oc1_1"));
		GridView downloads = (GridView) activity.findViewById(R.id.gvDownloadContent);
		// Taps the number view in the download grid cell at adapter position 1; the expected event
		// for it carries the suffix oc1_2.
		downloads.getAdapter().getView(1, null, downloads).findViewById(R.id.tvNum).performClick();
		waitFor(() -> logged("OpenCourseDownloadVideo oc1_2"));
	}
}
