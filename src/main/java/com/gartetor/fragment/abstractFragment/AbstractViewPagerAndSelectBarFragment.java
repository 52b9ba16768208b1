/*
 * Makes the tabs a SelectBar4OpenCourse. Each page selection registers this fragment as the bar's
 * click listener and moves its highlight. A click on a tab view switches to the page stored in
 * that view's tag.
 */
package com.gartetor.fragment.abstractFragment;

import android.view.View;

import com.gartetor.widget.SelectBar4OpenCourse;

/**
 * 标签是SelectBar4OpenCourse的分页Fragment；标签的颜色由SelectBar4OpenCourse决定
 */
public abstract class AbstractViewPagerAndSelectBarFragment extends AbstractViewPagerAndRadioGroupFragment implements
		SelectBar4OpenCourse.SelectedViewOnClickListener {

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		SelectBar4OpenCourse selectBar = (SelectBar4OpenCourse) tabs;
		selectBar.setSelectedViewOnClickListener(this);
		selectBar.changeSelectedView(position);
	}

	@Override
	public void onClick(View selectedView) {
		// The tag must be an Integer page index, or the cast fails.
		vpContent.setCurrentItem((Integer) selectedView.getTag());
	}

	@Override
	public void moveAnimationOver() {
	}
}
