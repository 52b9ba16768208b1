/*
 * Lists OPDS book sources in the catalog row layout with the cover hidden. The adapter works on
 * the caller's list object itself, so add and clear change that list, while setLibraryList swaps
 * in another. Each row's tag holds a ViewHolder whose uuid names the source shown in that row, for
 * click handlers to read.
 */
package com.gartetor.opds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartetor.document.OpdsLibraryInfo;
import com.superlib.R;

import java.util.List;

/**
 * The rows of the OPDS book sources: name and summary. Each row's tag is its ViewHolder, which
 * carries the source's uuid.
 */
public class OpdsLibrariesAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<OpdsLibraryInfo> libraryList;

	public OpdsLibrariesAdapter(Context context, List<OpdsLibraryInfo> libraryList) {
		this.libraryList = libraryList;
		layoutInflater = LayoutInflater.from(context);
	}

	public void add(OpdsLibraryInfo library) {
		libraryList.add(library);
	}

	public void clear() {
		libraryList.clear();
	}

	public void setLibraryList(List<OpdsLibraryInfo> libraryList) {
		this.libraryList = libraryList;
	}

	public int getCount() {
		return libraryList.size();
	}

	public OpdsLibraryInfo getItem(int position) {
		return libraryList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// New rows are inflated and get their cover hidden once; a recycled row already has
			// the cover gone and its holder in the tag.
			convertView = layoutInflater.inflate(R.layout.rss_cata_list_item, parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvRssCataItemName);
			holder.tvSummary = (TextView) convertView.findViewById(R.id.tvRssCataItemAbstract);
			convertView.findViewById(R.id.iCover).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OpdsLibraryInfo library = getItem(position);
		// Set on every bind because a recycled holder still carries the uuid of the row it showed
		// before.
		holder.uuid = library.getUuid();
		holder.tvTitle.setText(library.getTitle());
		holder.tvSummary.setText(library.getSummary());
		return convertView;
	}

	public static class ViewHolder {
		public String uuid;
		TextView tvTitle;
		TextView tvSummary;
	}
}
