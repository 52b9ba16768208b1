/*
 * Base for a paged fragment whose pages follow a row of tabs. onCreateView finds the pager and the
 * tab container in the subclass's layout. onActivityCreated then builds the subclass's adapter,
 * sets its page count to the number of tab children and syncs the tabs with the current page.
 * Checking a tab moves the pager, and selecting a page checks the matching tab and recolours the
 * labels, which keeps the two in step in both directions.
 */
package com.gartetor.fragment.abstractFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gartetor.widget.MyViewPager;
import com.superlib.R;

/**
 * 分页的Fragment：R.id.vpContent的ViewPager，一页对应R.id.tabs中的一个标签（这里是RadioGroup的RadioButton）
 */
public abstract class AbstractViewPagerAndRadioGroupFragment extends Fragment implements ViewPager.OnPageChangeListener,
		RadioGroup.OnCheckedChangeListener {

	protected MyViewPager vpContent;
	protected ViewGroup tabs;

	public abstract AbstractPagerAdapter<?> newPagerAdapter(Fragment fragment);

	/** 选中标签的文字颜色，0不改变 */
	public abstract int checkedRadioButtonColor();

	public abstract int uncheckedRadioButtonColor();

	public abstract int getLayoutResourceId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResourceId(), container, false);
		vpContent = (MyViewPager) view.findViewById(R.id.vpContent);
		tabs = (ViewGroup) view.findViewById(R.id.tabs);
		if (tabs instanceof RadioGroup) {
			((RadioGroup) tabs).setOnCheckedChangeListener(this);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AbstractPagerAdapter<?> adapter = newPagerAdapter(this);
		// The page count comes from the layout: three tab children give three pages. The adapter
		// must come from newPagerAdapter and get its count before setAdapter reads getCount.
		adapter.count = tabs.getChildCount();
		vpContent.setAdapter(adapter);
		vpContent.setOnPageChangeListener(this);
		// Setting the listener does not report the page already shown, so the tabs are synced by
		// hand here.
		onPageSelected(vpContent.getCurrentItem());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked button's index among the group's children is the page number. Passing false
		// switches pages without the scroll animation.
		vpContent.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)), false);
	}

	@Override
	public void onPageSelected(int position) {
		if (tabs instanceof RadioGroup) {
			for (int i = 0; i < tabs.getChildCount(); i++) {
				// Every child of a RadioGroup tab container is cast to RadioButton, so the layout
				// must hold only buttons there.
				RadioButton button = (RadioButton) tabs.getChildAt(i);
				button.setChecked(i == position);
				int color = i == position ? checkedRadioButtonColor() : uncheckedRadioButtonColor();
				if (color != 0) {
					button.setTextColor(color);
				}
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * 页数等于标签数
	 */
	public static abstract class AbstractPagerAdapter<T> extends FragmentPagerAdapter {

		private int count;

		public AbstractPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return count;
		}
	}
}
