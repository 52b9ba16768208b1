/*
 * A list of TabInfo drives both the menu rows and the fragment shown in the content frame. The
 * constructor attaches the adapter to the given ListView, so rows appear as tabs are added. The
 * tag is at once the row's text and the fragment's tag in the FragmentManager.
 */
package com.gartetor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.widget.SlidingMenuView;
import com.superlib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sliding menu's entries, one row per tab tag. A tab with a fragment class shows that
 * fragment in the content frame; the others only name the entry.
 */
public class LeftMenuListAdapter extends BaseAdapter {

	private FragmentActivity mActivity;
	private FrameLayout mContainer;
	private FragmentManager mFragmentManager;
	private SlidingMenuView mSlidingMenuView;
	/**
	 * The fragment last chosen by showContentFragment, or null before the first call.
	 */
	private Fragment mCurrentPrimaryItem;
	private final List<TabInfo> mTabs = new ArrayList<TabInfo>();

	/**
	 * Immutable entry: tag for display and lookup, clss and args for creating the fragment.
	 */
	private static final class TabInfo {
		private final String tag;
		private final Class<? extends Fragment> clss;
		private final Bundle args;

		TabInfo(String tag, Class<? extends Fragment> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	public LeftMenuListAdapter(FragmentActivity activity, FrameLayout container, ListView listView, FragmentManager fragmentManager) {
		mActivity = activity;
		mContainer = container;
		mFragmentManager = fragmentManager;
		listView.setAdapter(this);
	}

	public void setSlidingMenuView(SlidingMenuView slidingMenuView) {
		mSlidingMenuView = slidingMenuView;
	}

	public void addTab(String tag, Class<? extends Fragment> clss, Bundle args) {
		mTabs.add(new TabInfo(tag, clss, args));
		// Refreshes the attached ListView so the new row shows.
		notifyDataSetChanged();
	}

	public int getItemPositionByTag(String tag) {
		for (int i = 0; i < mTabs.size(); i++) {
			// Returns the first match, or -1 when no tab has the tag. With duplicate tags, both
			// rows would share one fragment, because the lookup is by tag.
			if (mTabs.get(i).tag.equals(tag)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shows the tab's fragment in the content frame (made once, then kept by its tag) and slides
	 * the content screen in.
	 */
	public void showContentFragment(int position) {
		// Throws IndexOutOfBoundsException for a position outside the tab list.
		TabInfo tab = mTabs.get(position);
		Fragment fragment = mFragmentManager.findFragmentByTag(tab.tag);
		// A fragment already known to the manager is reused without any transaction. Only a new
		// one goes into the frame, through replace, which removes whatever fragment held the frame
		// before.
		if (fragment == null) {
			// Created by class name with the tab's arguments, then registered under the tag so
			// later calls find it.
			fragment = Fragment.instantiate(mActivity, tab.clss.getName(), tab.args);
			mFragmentManager.beginTransaction().replace(mContainer.getId(), fragment, tab.tag).commit();
		}
		mCurrentPrimaryItem = fragment;
		if (mSlidingMenuView != null) {
			mSlidingMenuView.snapToScreen(1);
		}
	}

	public Fragment getCurrentPrimaryItem() {
		return mCurrentPrimaryItem;
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Object getItem(int position) {
		return mTabs.get(position).tag;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, since tabs carry no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row layout's root must be a TextView, because the line below casts it.
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.left_menu_item, parent, false);
		}
		((TextView) convertView).setText(mTabs.get(position).tag);
		return convertView;
	}
}
