/*
 * Shows SearchHistory entries as keyword rows, reusing a recycled row when one is given. The
 * adapter holds the caller's list, not a copy, so changes to that list appear after
 * notifyDataSetChanged. A delete tap goes to whatever listener setmOnDeletaItemListener set last.
 */
package com.gartetor.scholarship.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartetor.scholarship.R;
import com.gartetor.scholarship.document.SearchHistory;

import java.util.List;

/**
 * Rows of searched keywords, each with a delete button that hands its keyword to the listener.
 */
public class SearchHistoryAdapter extends BaseAdapter {

	public interface OnDeleteItemListener {
		void onDeleteItem(SearchHistory searchHistory);
	}

	private Context context;
	private List<SearchHistory> list;
	private OnDeleteItemListener mOnDeletaItemListener;

	public SearchHistoryAdapter(Context context, List<SearchHistory> list) {
		this.context = context;
		this.list = list;
	}

	public void setmOnDeletaItemListener(OnDeleteItemListener listener) {
		this.mOnDeletaItemListener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.search_history_item, parent, false);
		}
		// Final so the click listener captures this row's entry. A recycled row gets a fresh
		// listener on every bind, so a tap never reaches the entry the row showed before.
		final SearchHistory searchHistory = list.get(position);
		((TextView) convertView.findViewById(R.id.tvKeyword)).setText(searchHistory.getKeyword());
		convertView.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a delete tap does nothing.
				if (mOnDeletaItemListener != null) {
					mOnDeletaItemListener.onDeleteItem(searchHistory);
				}
			}
		});
		return convertView;
	}
}
