/*
 * Inflates a bookmark page for the catalog dialog and sets it up through BookmarkPopupWindow.bind
 * once a listener arrives. The Runnable does nothing, so picking a bookmark leaves the page shown.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.elnoren.reader.ReaderViewActionListener;

/**
 * 目录框中的书签页
 */
public class PdgBookmarkManager {
	private final View mRootView;
	private final BookmarkAdapterEx mAdapter;

	public PdgBookmarkManager(Activity activity, int layout, BookmarkAdapterEx adapter) {
		mRootView = LayoutInflater.from(activity).inflate(layout, null);
		mAdapter = adapter;
	}

	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		BookmarkPopupWindow.bind(mRootView, mAdapter, listener, new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public View getRootView() {
		return mRootView;
	}
}
