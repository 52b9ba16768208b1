/*
 * Grid adapter for audio channels that gives the cover of the currently playing channel a
 * different background and draws the add tile with an audio-specific image.
 */
package com.gartetor.ui;

import android.content.Context;

import com.gartetor.document.RssChannelInfo;
import com.superlib.R;

import java.util.List;

public class MyAudiosAdapter extends MySubscriptionBaseAdapter {

	public MyAudiosAdapter(Context context, List<RssChannelInfo> channelList) {
		super(context, channelList, R.layout.audio);
	}
	@Override
	protected void setAddItemView(ViewHolder viewHolder) {
		viewHolder.tvTitle.setText("");
		viewHolder.tvTitle.setBackgroundResource(R.drawable.audio_add);
	}

	@Override
	protected void setItemTitle(ViewHolder viewHolder, RssChannelInfo channelInfo) {
		// A null playingUuid means nothing is playing, so every cover gets the default background
		// before the base class fills in the title.
		if(playingUuid != null && channelInfo.getUuid().equals(playingUuid)) {
			viewHolder.tvTitle.setBackgroundResource(R.drawable.audio_cover_playing);
		}else {
			viewHolder.tvTitle.setBackgroundResource(R.drawable.audio_cover_default);
		}
		super.setItemTitle(viewHolder, channelInfo);
	}

	private String playingUuid;

	public String getPlayingUuid() {
		return playingUuid;
	}

	public void setPlayingUuid(String playingUuid) {
		this.playingUuid = playingUuid;
	}
	
}
