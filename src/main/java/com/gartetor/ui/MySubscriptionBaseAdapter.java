/*
 * Grid adapter shared by the subscription screens. It renders each RssChannelInfo from the list it
 * shares with the activity and draws a null entry as an add tile. In edit mode it tracks a set of
 * selected channels. Subclasses choose the item layout and fill in the cover, add tile and touch
 * feedback through the protected hooks that getView calls. Covers come from ImageCache, with the
 * local cover file used on a miss.
 */
package com.gartetor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartetor.document.RssChannelInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.util.BitmapUtil;
import com.superlib.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MySubscriptionBaseAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	/**
	 * This is the activity's list object itself, so the activity calls notifyDataSetChanged after
	 * changing it.
	 */
	protected List<RssChannelInfo> channelList;
	private ImageCache imgCache;
	private boolean editMode = false;
	private int itemLayoutRes;
	/**
	 * The selection is kept here rather than in the views, so it survives cell recycling. It is
	 * emptied whenever edit mode is turned off.
	 */
	private Set<RssChannelInfo> selectedChannels;
	private OnItemClickListener onItemClickListener;

	public MySubscriptionBaseAdapter(Context context, List<RssChannelInfo> channelList, int itemLayoutRes) {
		this.channelList = channelList;
		this.inflater = LayoutInflater.from(context);
		this.imgCache = ImageCache.getInstance();
		this.itemLayoutRes = itemLayoutRes;
		selectedChannels = new HashSet<RssChannelInfo>();
	}

	@Override
	public int getCount() {
		// In edit mode a trailing null add tile is left out. Example: three channels plus the null
		// give size 4, so there are 4 cells normally and 3 in edit mode.
		if (editMode && channelList.size() > 0 && channelList.get(channelList.size() - 1) == null) {
			return channelList.size() - 1;
		}
		return channelList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return channelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayoutRes, null);
			viewHolder = new ViewHolder();
			initViewHolder(convertView, viewHolder);
			// The holder is stored in the tag, where both the recycling path and the touch
			// listeners read it back.
			convertView.setTag(viewHolder);			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final RssChannelInfo channelInfo = channelList.get(position);
		// A null outside edit mode is drawn as the add tile. In edit mode a trailing null falls
		// outside getCount.
		if (channelInfo == null && editMode == false) {
			viewHolder.ivSelector.setVisibility(View.GONE);
			setAddItemView(viewHolder);
		} else if (channelInfo != null) {
			Bitmap bmp = loadImage(channelInfo.getUuid());
			setItemCover(viewHolder, bmp);
			setItemTitle(viewHolder, channelInfo);
			if (editMode) {
				viewHolder.ivSelector.setVisibility(View.VISIBLE);
				if (selectedChannels.contains(channelInfo)) {
					viewHolder.ivSelector.setSelected(true);
				} else {
					viewHolder.ivSelector.setSelected(false);
				}
			} else {
				viewHolder.ivSelector.setVisibility(View.GONE);
			}
		}
		// The listener is rebuilt on every bind so it captures this cell's current position and
		// channel. In edit mode a tap toggles selection; otherwise it forwards the position to the
		// listener, which must have been set.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (editMode == true) {
					if (selectedChannels.contains(channelInfo)) {
						selectedChannels.remove(channelInfo);
					} else {
						selectedChannels.add(channelInfo);
					}
					notifyDataSetChanged();
				} else {
					onItemClickListener.onItemClick(position);
				}
			}
		});
		setViewTouchEvent(convertView);
		return convertView;
	}
	
	protected void initViewHolder(View convertView, ViewHolder viewHolder) {
		viewHolder.ivCover = (ImageView)convertView.findViewById(R.id.ivCover);
		viewHolder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
		viewHolder.ivSelector = (ImageView)convertView.findViewById(R.id.edit_selected);
		viewHolder.ivCoverTop = (ImageView) convertView.findViewById(R.id.ivCoverTop);
	}
	
	protected void setItemTitle(ViewHolder viewHolder, RssChannelInfo channelInfo) {
		viewHolder.tvTitle.setText(channelInfo.getChannel());
	}
	
	protected void setItemCover(ViewHolder viewHolder, Bitmap bmp) {
		
	}
	
	protected void setAddItemView(ViewHolder viewHolder) {
		
	}
	
	protected void setViewTouchEvent(View convertView) {
		convertView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	int action = event.getAction();
            	ViewHolder viewHolder = (ViewHolder) v.getTag();
            	if (action == MotionEvent.ACTION_DOWN) {
            		// ivCoverTop is shown only while the cell is pressed. Returning false lets the
            		// click still fire.
            		viewHolder.ivCoverTop.setVisibility(View.VISIBLE);
            	} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            		viewHolder.ivCoverTop.setVisibility(View.GONE);
            	}
                return false;
            }
        });
	}

	protected Bitmap loadImage(String id) {
		// The cache is checked first. On a miss, the bitmap is decoded from the local cover path
		// and stored under the same id, and the result is read back from the cache.
		Bitmap bmp = imgCache.get(id);
		if (bmp == null) {
			String imgPath = PathUtil.getLocalSiteCoverPath(id);
			bmp = BitmapUtil.getLocalBitmap(imgPath);
			imgCache.put(id, bmp);
		}
		return imgCache.get(id);
	}
	
	protected class ViewHolder {
		public ImageView ivCover;
		public ImageView ivCoverTop;
		public TextView tvTitle;
		public ImageView ivSelector;
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Leaving edit mode drops the selection, and the redraw hides the selectors.
		if (!editMode) {
			selectedChannels.clear();
		}
		notifyDataSetChanged();
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
	public Set<RssChannelInfo> getSelectedChannels() {
		return selectedChannels;
	}

	public interface OnItemClickListener {
		void onItemClick(int position);
	}
}
