/*
 * Supplies the rows of the page-mode list in the reading settings from PageModeUtil's list. Each
 * row shows a text, an icon and a selection mark. The icon and colors depend on whether the row is
 * selected and on the day or night mode set through setReadMode, so callers must refresh the list
 * after changing either.
 */
package com.elnoren.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.reader.util.PageModeUtil;

import java.util.List;

/**
 * 阅读设置视图模式的适配器
 */
public class PageModeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<PageMode> listPageMode;

	public int getCount() {
		return listPageMode.size();
	}

	/**
	 * Always returns null; use getPageMode for the item at a position.
	 */
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Returns null for a position at or past the end, but a negative position still throws.
	 */
	public PageMode getPageMode(int position) {
		if (position >= listPageMode.size())
			return null;
		return listPageMode.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Reuses a recycled row's ViewHolder when one is given, and only inflates and looks up
		// views for new rows.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.page_mode_list_item,
					null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.select = (ImageView) convertView.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Night mode (1) swaps the text color, and every other value keeps the day color.
		int resTxt = mContext.getResources().getColor(R.color.read_set_text_color);
		if (mReadMode == 1) {
			resTxt = mContext.getResources().getColor(R.color.night_mode_text_color);
		}

		PageMode pm = listPageMode.get(position);
		int resId;
		holder.text.setText(pm.getTextId());
		holder.text.setTextColor(resTxt);
		holder.select.setImageResource(R.drawable.pm_sel);
		holder.select.setVisibility(View.INVISIBLE);
		// Only the row matching selectedItem shows the mark and a selected icon. With the default
		// -1, no row is marked.
		if (position == selectedItem) {
			if (mReadMode == 1) {
				holder.select.setImageResource(R.drawable.pm_sel_night);
				resId = pm.getSelNightIconId();
			} else {
				resId = pm.getSelIconId();
			}
			holder.select.setVisibility(View.VISIBLE);
		} else if (mReadMode == 1) {
			resId = pm.getNightIconId();
		} else {
			resId = pm.getIconId();
		}

		holder.icon.setImageResource(resId);
		return convertView;
	}

	/**
	 * Set by setSelectedItem, and -1 means no row is marked.
	 */
	private int selectedItem = -1;
	private int mReadMode = 0; // 0 day mode, 1 night mode

	public void setSelectedItem(int selection) {
		this.selectedItem = selection;
	}

	public void setReadMode(int readMode) {
		mReadMode = readMode;
	}

	static class ViewHolder {
		TextView text;
		ImageView icon;
		ImageView select;
	}

	private Context mContext;
	/**
	 * Loads the mode list once, so later changes to PageModeUtil's list are not seen unless that
	 * call returns a shared list.
	 */
	public PageModeAdapter(Context context){
		mContext =  context;
		mInflater = LayoutInflater.from(context);
		listPageMode = PageModeUtil.getListPageMode();
	}
}
