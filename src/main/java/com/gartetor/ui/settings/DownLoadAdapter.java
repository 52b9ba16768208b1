/*
 * Adapts a list of download entries to rows showing the subscription's site name, with its
 * progress as a bar and as a percentage.
 */
package com.gartetor.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartetor.document.RssDownloadCollectionsInfo;
import com.superlib.R;

import java.util.List;

/**
 * The offline download queue: each subscription with its download progress.
 */
public class DownLoadAdapter extends BaseAdapter {

	private List<RssDownloadCollectionsInfo> downloadList;
	private LayoutInflater layoutInflater;

	public DownLoadAdapter(Context context, List<RssDownloadCollectionsInfo> downloadList) {
		this.downloadList = downloadList;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return downloadList.size();
	}

	@Override
	public Object getItem(int position) {
		return downloadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is none to reuse; every field is set again below, so a
		// reused row shows nothing of its old entry.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.rss_download_item, parent, false);
		}
		// The progress value feeds both the bar and the text unchanged, e.g. 42 sets the bar to 42
		// and reads 42%.
		RssDownloadCollectionsInfo item = downloadList.get(position);
		((TextView) convertView.findViewById(R.id.tvName)).setText(item.getCollectionsInfo().getSiteName());
		((ProgressBar) convertView.findViewById(R.id.pbProgress)).setProgress(item.getProgress());
		((TextView) convertView.findViewById(R.id.tvProgress)).setText(item.getProgress() + "%");
		return convertView;
	}
}
