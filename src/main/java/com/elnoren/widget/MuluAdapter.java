/*
 * Flattens a two-level catalog into the rows a ListView shows and keeps that flat list in step
 * with taps. build rebuilds mVisible from the top-level entries, inserting the children of each
 * expanded entry right after it. click toggles an entry that has children and then rebuilds.
 * getView colours the row that matches the page given to setCurPage.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnoren.document.MuluElement;
import com.elnoren.readerex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录：列出一级目录与展开了的一级目录下的各项；当前页所在的项用醒目的颜色
 */
public class MuluAdapter extends BaseAdapter {
	private final Activity mActivity;
	private final int mLayout;
	private final ArrayList<MuluElement> mTopElements;
	private final ArrayList<MuluElement> mAllElements;
	/**
	 * The rows currently shown, in the order that getView and click index them.
	 */
	private final List<MuluElement> mVisible = new ArrayList<MuluElement>();
	private int mCurPageType;
	private int mCurPageNo;
	private int mReadMode;

	public MuluAdapter(Activity activity, int layout, ArrayList<MuluElement> topElements, ArrayList<MuluElement> allElements) {
		mActivity = activity;
		mLayout = layout;
		mTopElements = topElements;
		mAllElements = allElements;
		build();
	}

	private void build() {
		mVisible.clear();
		for (MuluElement top : mTopElements) {
			mVisible.add(top);
			if (top.isExpanded()) {
				// Children are picked from the full list by parent id, so they appear in that
				// list's order, and only direct children of top-level entries are ever added.
				for (MuluElement e : mAllElements) {
					if (e.isMhasParent() && top.getId().equals(e.getParentId())) {
						mVisible.add(e);
					}
				}
			}
		}
	}

	/** 点一项：有下级的展开或收起并返回空，否则返回这一项 */
	public MuluElement click(int position) {
		MuluElement e = mVisible.get(position);
		if (e.isMhasChild()) {
			e.setExpanded(!e.isExpanded());
			build();
			// Tells the ListView that the row count and order changed, so that its positions match
			// mVisible again.
			notifyDataSetChanged();
			return null;
		}
		return e;
	}

	public void clear() {
		mVisible.clear();
		notifyDataSetChanged();
	}

	/** epub 的页码为目录序号 */
	public void setCurPage(int pageType, int pageNo) {
		mCurPageType = pageType;
		mCurPageNo = pageNo;
	}

	public void setReadMode(int readMode) {
		mReadMode = readMode;
	}

	private boolean isCurrent(MuluElement e) {
		// An entry whose catalog index is 0 or more is matched on that index alone, ignoring the
		// page type.
		if (e.getCatelogIndex() >= 0) {
			return e.getCatelogIndex() == mCurPageNo;
		}
		return e.getPageType() == mCurPageType && e.getPageNo() == mCurPageNo;
	}

	@Override
	public int getCount() {
		return mVisible.size();
	}

	@Override
	public MuluElement getItem(int position) {
		return mVisible.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(mActivity).inflate(mLayout, null);
		MuluElement e = mVisible.get(position);
		TextView title = (TextView) view.findViewById(R.id.catalog_title);
		TextView page = (TextView) view.findViewById(R.id.catalog_page);
		title.setText((e.isMhasChild() ? (e.isExpanded() ? "- " : "+ ") : "") + e.getTitle());
		// The indent grows by 30 pixels per level, so a level 2 entry starts 60 pixels in.
		title.setPadding(e.getLevel() * 30, 0, 0, 0);
		page.setText(e.getCatelogIndex() >= 0 ? "" : String.valueOf(e.getPageNo()));
		// Read mode 1 selects the night text colour, and the current entry's colour overrides
		// both.
		int color = mActivity.getResources().getColor(isCurrent(e) ? R.color.catalog_current_text_color
				: (mReadMode == 1 ? R.color.night_mode_text_color : R.color.read_set_text_color));
		title.setTextColor(color);
		page.setTextColor(color);
		return view;
	}
}
