package com.gartetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.util.DisplayUtil;

/**
 * A ListView that asks for a refresh when it is pulled down from its top by more than 60dp and let
 * go; its refresh header tells the state until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mOnRefreshListener;
	private TextView mRefreshHeader;
	private boolean mRefreshing;
	private float mDownY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void addRefreshHeaderView() {
		mRefreshHeader = new TextView(getContext());
		mRefreshHeader.setGravity(Gravity.CENTER);
		mRefreshHeader.setText("下拉刷新");
		addHeaderView(mRefreshHeader, null, false);
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		if (mRefreshHeader != null) {
			mRefreshHeader.setText("下拉刷新");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && !mRefreshing && mRefreshHeader != null && mOnRefreshListener != null
					&& ev.getY() - mDownY > DisplayUtil.dp2px(getContext(), 60)) {
				mRefreshing = true;
				mRefreshHeader.setText("正在刷新…");
				mOnRefreshListener.onRefresh();
			}
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
