/*
 * Video version of the subscription grid adapter. It inflates the video item layout and fills the
 * cover and add tile, while keeping the base touch handling that shows ivCoverTop while a cell is
 * pressed.
 */
package com.gartetor.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.gartetor.document.RssChannelInfo;
import com.superlib.R;

import java.util.List;

public class MyVideosAdapter extends MySubscriptionBaseAdapter {
	
	public MyVideosAdapter(Context context, List<RssChannelInfo> channelList) {
		super(context, channelList, R.layout.video);
	}

	@Override
	protected void setItemCover(ViewHolder viewHolder, Bitmap bmp) {
		// The frame background is reset on every bind because recycled cells may last have shown
		// video_add.
		viewHolder.ivCover.setBackgroundResource(R.drawable.video_cover_bg);
		if (bmp != null) {
			viewHolder.ivCover.setImageBitmap(bmp);
		} else {
			// With no cached or on-disk bitmap, the default video cover is shown.
			viewHolder.ivCover.setImageResource(R.drawable.video_cover_default);
		}
	}
	
	@Override
	protected void setAddItemView(ViewHolder viewHolder) {
		viewHolder.ivCover.setBackgroundResource(R.drawable.video_add);
		// The bitmap is cleared so a recycled cell does not keep the previous channel's cover over
		// the add background.
		viewHolder.ivCover.setImageBitmap(null);
		viewHolder.tvTitle.setText("");
		viewHolder.tvTitle.setBackgroundResource(R.color.trans);
	}

}
