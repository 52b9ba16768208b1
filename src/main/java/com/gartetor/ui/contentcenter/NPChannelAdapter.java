/*
 * Shows a flat channel list through NPExpandableListAdapter by giving that adapter a single
 * placeholder area, whose group 0 children are the same list this adapter counts. Each setter
 * passes its value on to that inner adapter, so rows look and act the same as in the area list.
 * When a scale above 1 is set, covers stored on the phone are shrunk into ImageCache before a row
 * is built.
 */
package com.gartetor.ui.contentcenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.NPAreaInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.util.BitmapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain list of newspapers with add buttons. Its rows are those of NPExpandableListAdapter, as
 * the children of one group holding the whole list.
 */
public class NPChannelAdapter extends BaseAdapter {

	public interface SubscriptionListener {
		void onAddSubscription(RssChannelInfo channelInfo);

		void onDelSubscription(RssChannelInfo channelInfo);
	}

	private ArrayList<RssChannelInfo> channelList;
	/**
	 * Shared with the inner adapter; key 0 maps to the list last given to setData.
	 */
	private Map<Integer, List<RssChannelInfo>> groups = new HashMap<Integer, List<RssChannelInfo>>();
	private NPExpandableListAdapter rows;
	/**
	 * 1 leaves covers untouched; a larger value from setBitmapScaled turns the shrinking on.
	 */
	private int bitmapScaled = 1;

	public NPChannelAdapter(Context context, ArrayList<RssChannelInfo> channelList) {
		ArrayList<NPAreaInfo> areas = new ArrayList<NPAreaInfo>();
		areas.add(new NPAreaInfo());
		rows = new NPExpandableListAdapter(context, areas, groups);
		setData(channelList);
	}

	@Override
	public int getCount() {
		return channelList.size();
	}

	@Override
	public Object getItem(int position) {
		return channelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A cover on the phone is cached at 1/bitmapScaled of its size before the row draws it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RssChannelInfo channelInfo = channelList.get(position);
		String key = "icon_" + channelInfo.getUuid();
		// Only covers not yet in the cache are read from disk, so each one is loaded and scaled
		// once while its entry stays cached.
		if (bitmapScaled > 1 && channelInfo.getImgUrl() != null && ImageCache.getInstance().get(key) == null) {
			Bitmap bmp = BitmapUtil.getLocalBitmap(PathUtil.getImageLocalPath(channelInfo.getImgUrl()));
			if (bmp != null) {
				// Each side is divided and kept at least 1 px: a 300 x 400 cover with bitmapScaled
				// 2 becomes 150 x 200, and a cover 1 px wide stays 1 px wide.
				ImageCache.getInstance().put(key, BitmapUtil.scaleBitmap(bmp, Math.max(1, bmp.getWidth() / bitmapScaled), Math.max(1, bmp.getHeight() / bitmapScaled)));
			}
		}
		// The position maps straight to the child index in the single group 0.
		return rows.getChildView(0, position, false, convertView, parent);
	}

	public void setData(ArrayList<RssChannelInfo> channelList) {
		this.channelList = channelList;
		// The same list object goes into the map, so later changes to it are seen by both
		// adapters.
		groups.put(0, channelList);
		notifyDataSetChanged();
	}

	public void setCollectionsDao(SqliteCollectionsDao collectionsDao) {
		rows.setCollectionsDao(collectionsDao);
	}

	public void setBitmapScaled(int bitmapScaled) {
		this.bitmapScaled = bitmapScaled;
	}

	public void setSubscriptionListener(SubscriptionListener listener) {
		rows.setOnAddSubscriptionListener(listener);
	}

	public void setAdded(boolean isAdded) {
		rows.setAdded(isAdded);
	}
}
