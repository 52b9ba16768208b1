/*
 * Phone popup with three tabs whose pages are stacked in one FrameLayout, and only the selected
 * page is visible. Tab i shows the i-th view passed to addCatalogView, so pages must be added in
 * tab order.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.elnoren.readerex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机版：目录、笔记、书签三页，点上方的标签切换
 */
public class ReadCatalogPopupWindow extends PopupWindow {
	private static final int[] TABS = { R.id.tab_catalog, R.id.tab_note, R.id.tab_bookmark };
	private final FrameLayout mContent;
	private final List<View> mViews = new ArrayList<View>();

	public ReadCatalogPopupWindow(Activity activity, int layout) {
		super(LayoutInflater.from(activity).inflate(layout, null), ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		mContent = (FrameLayout) getContentView().findViewById(R.id.catalog_content);
		for (int i = 0; i < TABS.length; i++) {
			final int index = i;
			getContentView().findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
	}

	/** 依次加入各页的视图（为空时该页没有内容） */
	public void addCatalogView(View view, String title) {
		// A null still takes a slot, so later pages keep their tab index.
		mViews.add(view);
		if (view != null) {
			mContent.addView(view);
		}
		// Each addition switches back to the first page.
		showTab(0);
	}

	private void showTab(int index) {
		// An index with no added page hides every page.
		for (int i = 0; i < mViews.size(); i++) {
			if (mViews.get(i) != null) {
				mViews.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
			}
		}
	}
}
