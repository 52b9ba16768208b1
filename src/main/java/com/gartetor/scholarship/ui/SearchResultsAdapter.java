/*
 * Binds each row by the type given to setType; the default 0 takes the general branch, which shows
 * the source and year. Delete is two steps kept in clickItem: a row's delete icon marks that row
 * and redraws, then its confirm button reports the position to the OnDeleteListener.
 */
package com.gartetor.scholarship.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.core.util.StringUtil;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.scholarship.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of search results, each map holding its SearchResultInfo under "resultInfo": the title, the
 * author and a source line. Type 8 (a journal's own articles) shows the pages as the source; type 9
 * (scanned books) shows the ISBN and the cover, and in edit mode a row's delete button, once
 * tapped, asks for the row's removal.
 */
public class SearchResultsAdapter extends BaseAdapter {

	public interface OnDeleteListener {
		void onDelete(int position);
	}

	private static final int TYPE_JOURNAL_CATEGORY = 8;
	private static final int TYPE_SCANNED = 9;
	private Context context;
	private List<Map<String, Object>> list;
	private int layout;
	private int type;
	private boolean isEdit;
	/**
	 * Position of the marked row; -1 marks none.
	 */
	private int clickItem = -1;
	private OnDeleteListener onDeleteListener;

	public SearchResultsAdapter(Context context, List<Map<String, Object>> list, int layout) {
		this.context = context;
		this.list = list;
		this.layout = layout;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
		this.onDeleteListener = onDeleteListener;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	/** The row whose delete is confirmed next; -1 for none. */
	public void setClickItem(int clickItem) {
		this.clickItem = clickItem;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		SearchResultInfo info = (SearchResultInfo) list.get(position).get("resultInfo");
		setText(convertView, R.id.tvTitle, info.getTitle());
		setText(convertView, R.id.tvAuthor, info.getAuthor());
		if (type == TYPE_SCANNED) {
			setText(convertView, R.id.tvFrom, "ISBN:" + info.getIsbn());
			((ImageView) convertView.findViewById(R.id.ivCover)).setImageBitmap(ImageCache.getInstance().getLocalByUrl(info.getCoverUrl(), info.getCoverUrl()));
			View delete = convertView.findViewById(R.id.ivDelete);
			View confirm = convertView.findViewById(R.id.btnDelete);
			delete.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			// Only the marked row shows its confirm button, and only in edit mode.
			confirm.setVisibility(isEdit && position == clickItem ? View.VISIBLE : View.GONE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Redraws so the confirm button moves from the previously marked row to this
					// one.
					clickItem = position;
					notifyDataSetChanged();
				}
			});
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Called without a null check, so setOnDeleteListener must come before a type
					// 9 row can be confirmed.
					onDeleteListener.onDelete(position);
				}
			});
		} else if (type == TYPE_JOURNAL_CATEGORY) {
			// With no pages the text is null, which setText hides.
			setText(convertView, R.id.tvFrom, StringUtil.isEmpty(info.getPages()) ? null : "页码：" + info.getPages());
		} else {
			// For example, from "Nature" and year "2010" give "Nature  2010". With no year it
			// shows just "Nature", and with no from just "2010".
			String from = StringUtil.isEmpty(info.getFrom()) ? "" : info.getFrom() + "  ";
			setText(convertView, R.id.tvFrom, StringUtil.isEmpty(info.getYear()) ? info.getFrom() : from + info.getYear());
		}
		return convertView;
	}

	private void setText(View row, int id, String text) {
		TextView tv = (TextView) row.findViewById(id);
		tv.setText(text);
		// An empty text hides its view, so no row shows a blank line.
		tv.setVisibility(StringUtil.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
