/*
 * Lists subscriptions by site name, each with a check box bound to its offline flag; a tap writes
 * the new flag straight into the item, then tells the optional listener.
 */
package com.gartetor.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gartetor.document.RssCollectionsInfo;
import com.superlib.R;

import java.util.List;

/**
 * The subscriptions that can be read offline, each with a check box marking it for download.
 */
public class DownLoadSettingAdapter1 extends BaseAdapter {

	public interface OnItemCheckedChangedListener {
		void onItemChecked(RssCollectionsInfo collectionInfo, boolean checked);
	}

	/**
	 * Items are changed in place when boxes are tapped, so the caller's list holds the current
	 * flags.
	 */
	private List<RssCollectionsInfo> collections;
	private LayoutInflater layoutInflater;
	private OnItemCheckedChangedListener onItemCheckedChangedListener;

	public DownLoadSettingAdapter1(Context context, List<RssCollectionsInfo> collections) {
		this.collections = collections;
		layoutInflater = LayoutInflater.from(context);
	}

	public void setOnItemCheckedChangedListener(OnItemCheckedChangedListener listener) {
		onItemCheckedChangedListener = listener;
	}

	@Override
	public int getCount() {
		return collections.size();
	}

	@Override
	public Object getItem(int position) {
		return collections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.rss_download_setting_item, parent, false);
		}
		final RssCollectionsInfo info = collections.get(position);
		((TextView) convertView.findViewById(R.id.tvName)).setText(info.getSiteName());
		final CheckBox cbOffline = (CheckBox) convertView.findViewById(R.id.cbOffline);
		// An offline flag of 1 means checked; any other value means unchecked.
		cbOffline.setChecked(info.getReadOffline() == 1);
		// A click listener reacts only to taps, not to checked changes, so the setChecked above
		// reports nothing when a row is bound or reused; it is set again on each bind so it refers
		// to this row's item.
		cbOffline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores 1 for checked and 0 for unchecked before the listener hears of it.
				info.setReadOffline(cbOffline.isChecked() ? 1 : 0);
				if (onItemCheckedChangedListener != null) {
					onItemCheckedChangedListener.onItemChecked(info, cbOffline.isChecked());
				}
			}
		});
		return convertView;
	}
}
