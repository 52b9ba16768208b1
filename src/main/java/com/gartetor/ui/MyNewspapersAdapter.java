/*
 * Newspaper version of the subscription grid adapter. It inflates the newspaper item layout and
 * fills in the hooks that the base getView calls: the channel cover, the trailing add tile, and
 * the pressed-state overlay on ivCoverTop.
 */
package com.gartetor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.gartetor.document.RssChannelInfo;
import com.superlib.R;

import java.util.List;

public class MyNewspapersAdapter extends MySubscriptionBaseAdapter {
	public MyNewspapersAdapter(Context context, List<RssChannelInfo> channelList) {
		super(context, channelList, R.layout.newspaper);
	}

	@Override
	protected void setItemCover(ViewHolder viewHolder, Bitmap bmp) {
		// The frame background is reset on every bind. Cells are recycled, and a cell may last
		// have shown the add tile's background.
		viewHolder.ivCover.setBackgroundResource(R.drawable.np_cover_bg);
		if (bmp != null) {
			viewHolder.ivCover.setImageBitmap(bmp);
		} else {
			// A null bitmap means no cover was found in the cache or on disk, so the default
			// newspaper cover is shown instead.
			viewHolder.ivCover.setImageResource(R.drawable.np_cover_default);
		}
		viewHolder.ivCoverTop.setBackgroundResource(R.drawable.np_cover_bg);
	}

	@Override
	protected void setAddItemView(ViewHolder viewHolder) {
		viewHolder.ivCover.setBackgroundResource(R.drawable.np_add);
		viewHolder.ivCover.setImageBitmap(null);
		viewHolder.tvTitle.setText("");
		viewHolder.tvTitle.setBackgroundResource(R.color.trans);
		viewHolder.ivCoverTop.setBackgroundResource(R.drawable.np_add);
	}
	
	@Override
	protected void setViewTouchEvent(View convertView) {
		convertView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	int action = event.getAction();
            	ViewHolder viewHolder = (ViewHolder) v.getTag();
            	if (action == MotionEvent.ACTION_DOWN) {
            		// Pressing lays a half-transparent black ColorDrawable (ARGB alpha 0x80) over
            		// the cover. Lifting or cancelling replaces it with a fully transparent one.
            		viewHolder.ivCoverTop.setImageDrawable(new ColorDrawable(0x80000000));
            	} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            		viewHolder.ivCoverTop.setImageDrawable(new ColorDrawable(0x0));
            	}
                // Returning false leaves the touch unconsumed, so the click listener set in
                // getView still fires.
                return false;
            }
        });
	}
}
