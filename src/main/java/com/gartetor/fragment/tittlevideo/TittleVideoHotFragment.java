/*
 * Pager of video lists in which page 0 uses the download-ranked URL and every other page uses the
 * view-ranked one. The page count equals the number of tab children in the layout. Returning 0 for
 * both colours leaves the tab text colours to the select bar.
 */
package com.gartetor.fragment.tittlevideo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.gartetor.WebInterfaces;
import com.gartetor.fragment.abstractFragment.AbstractViewPagerAndSelectBarFragment;
import com.superlib.R;

/**
 * 热门微视频：下载最多和浏览最多两页
 */
public class TittleVideoHotFragment extends AbstractViewPagerAndSelectBarFragment {

	public static TittleVideoHotFragment newInstance() {
		return new TittleVideoHotFragment();
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.fragment_tittlevideo_hot;
	}

	@Override
	public AbstractPagerAdapter<?> newPagerAdapter(Fragment fragment) {
		return new AbstractPagerAdapter<Object>(fragment.getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls this only when it has no fragment yet for the
				// position, so each list is built once per child fragment manager.
				return TittleVideoCategoryFragment.newInstance(position == 0 ? WebInterfaces.MICROVIDEO_BY_DOWNLOAD : WebInterfaces.MICROVIDEO_BY_SCAN);
			}
		};
	}

	@Override
	public int checkedRadioButtonColor() {
		return 0;
	}

	@Override
	public int uncheckedRadioButtonColor() {
		return 0;
	}
}
