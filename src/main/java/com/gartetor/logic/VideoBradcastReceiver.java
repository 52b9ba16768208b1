/*
 * Records a statistics event when a broadcast reports that a video was played or downloaded. The
 * call is made only when the intent's module extra is 1 and it carries a non-null videoId. Any
 * other action, module or missing id is ignored.
 */
package com.gartetor.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnoren.video.util.VideoModuleConfig;
import com.gartetor.util.StatWrapper;

public class VideoBradcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(VideoModuleConfig.ACTION_PLAY_VIDEO)) {
			// An absent extra yields -1, which fails the module check, so nothing is recorded.
			int module = intent.getIntExtra("module", -1);
			if(module == 1) {
				String id = intent.getStringExtra("videoId");
				if(id != null) {
					StatWrapper.onOpenCourseShowVideo(id);
				}
			}
		} else if(intent.getAction().equals(VideoModuleConfig.ACTION_DOWNLAOD_VIDEO)) {
			int module = intent.getIntExtra("module", -1);
			if(module == 1) {
				String id = intent.getStringExtra("videoId");
				if(id != null) {
					StatWrapper.onOpenCourseDownloadVideo(id);
				}
			}
			
		}

	}

}
