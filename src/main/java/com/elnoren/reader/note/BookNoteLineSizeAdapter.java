/*
 * Lists line thickness choices for the straight-line note tool, one row per map in the given list.
 * Each row draws a bar in one fixed colour, with the map's lineSize value as its minimum height,
 * and labels it with that value followed by " px". Recycled views are reused through a
 * ListItemView holder kept in the view's tag.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.reader.R;

import java.util.List;
import java.util.Map;

/**
 * 批注实体为直线时，直线粗细选择适配器
 * 
 */
public class BookNoteLineSizeAdapter extends BaseAdapter {
	private Context m_context;
	private LayoutInflater m_listContainer; // 视图容器
	/**
	 * Each map must hold an Integer under the key lineSize; the caller's list is held by
	 * reference.
	 */
	private List<Map<String, Object>> m_listItems; // 集合

	public BookNoteLineSizeAdapter(Context context, List<Map<String, Object>> listnote) {
		m_context = context;
		m_listItems = listnote;
		m_listContainer = LayoutInflater.from(context);
	}

	public int getCount() {
		return m_listItems.size();
	}

	public Object getItem(int position) {
		return m_listItems.get(position);
	}

	/**
	 * Always 0, so item ids do not tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Override
	 * getView
	 * to specify what each list item should look like. Return a
	 * View object.
	 * 
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final int selectedId = position;
		// 自定义视图
		ListItemView listItemView = null;
		// Inflates and caches the child views only when there is no recycled view to reuse.
		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取list_item布局文件的视图
			convertView = m_listContainer.inflate(R.layout.book_note_line_size_list_item, null);
			// 获取控件对象
			listItemView.ivLine = (ImageView) convertView.findViewById(R.id.note_iv_line_size);
			listItemView.tvSize = (TextView) convertView.findViewById(R.id.note_tv_line_size);
			convertView.setTag(listItemView);
		}  else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// Unboxing throws NullPointerException if lineSize is missing. A value of 4 gives a bar at
		// least 4 pixels tall, labelled "4 px".
		int lineHeight = (Integer) m_listItems.get(selectedId).get("lineSize");
		listItemView.ivLine.setBackgroundColor(m_context.getResources().getColor(R.color.saddle_brown));
		listItemView.ivLine.setMinimumHeight(lineHeight);
		listItemView.tvSize.setText(new StringBuilder(String.valueOf(lineHeight)).append(" px").toString());

		return convertView;
	}

	public final class ListItemView {
		public ImageView ivLine;
		public TextView tvSize;
	}
}
