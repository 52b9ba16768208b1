package com.gartetor.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;

/**
 * Feeds a ScrollPagerView: the tiles, which of them hold data (the first getDataCount), and the
 * moves of a tile in edit mode.
 */
public abstract class ScrollPagerAdapter {

	private final DataSetObservable mObservable = new DataSetObservable();

	public abstract int getCount();

	/** The tiles that hold data and can be moved; they come first. */
	public abstract int getDataCount();

	/** Moves the tile at startPosition to endPosition. */
	public abstract void exchange(int startPosition, int endPosition);

	/** isCurScreen is true for the tiles of the page on screen. */
	public abstract View getView(int position, View convertView, boolean isCurScreen);

	/** Called for the tiles of a page that has left the screen. */
	public abstract void releaseViewResources(int position, View convertView);

	public abstract boolean isEditMode();

	public void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}

	public void notifyDataSetChanged() {
		mObservable.notifyChanged();
	}
}
