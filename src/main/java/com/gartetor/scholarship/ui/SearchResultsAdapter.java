package com.gartetor.scholarship.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnoren.core.util.StringUtil;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of search results, each map holding its SearchResultInfo under "resultInfo": the title, the
 * author and a source line. Type 8 (a journal's own articles) shows the pages as the source.
 */
public class SearchResultsAdapter extends BaseAdapter {

	private static final int TYPE_JOURNAL_CATEGORY = 8;
	private Context context;
	private List<Map<String, Object>> list;
	private int layout;
	private int type;

	public SearchResultsAdapter(Context context, List<Map<String, Object>> list, int layout) {
		this.context = context;
		this.list = list;
		this.layout = layout;
	}

	public void setType(int type) {
		this.type = type;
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
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		SearchResultInfo info = (SearchResultInfo) list.get(position).get("resultInfo");
		setText(convertView, R.id.tvTitle, info.getTitle());
		setText(convertView, R.id.tvAuthor, info.getAuthor());
		if (type == TYPE_JOURNAL_CATEGORY) {
			setText(convertView, R.id.tvFrom, StringUtil.isEmpty(info.getPages()) ? null : "页码：" + info.getPages());
		} else {
			String from = StringUtil.isEmpty(info.getFrom()) ? "" : info.getFrom() + "  ";
			setText(convertView, R.id.tvFrom, StringUtil.isEmpty(info.getYear()) ? info.getFrom() : from + info.getYear());
		}
		return convertView;
	}

	private void setText(View row, int id, String text) {
		TextView tv = (TextView) row.findViewById(id);
		tv.setText(text);
		tv.setVisibility(StringUtil.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
