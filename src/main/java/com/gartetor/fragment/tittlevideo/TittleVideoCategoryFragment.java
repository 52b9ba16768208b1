/*
 * Video list whose stored cata argument is itself a URL template, filled with the page and page
 * size. Taps open the player with module 2 instead of 1.
 */
package com.gartetor.fragment.tittlevideo;

import com.gartetor.fragment.opencourse.OpenCourseListFragment;

/**
 * 微视频列表；url带页码和每页数量两个%d
 */
public class TittleVideoCategoryFragment extends OpenCourseListFragment {

	public static TittleVideoCategoryFragment newInstance(String url) {
		return withArguments(new TittleVideoCategoryFragment(), url, TYPE_CATA);
	}

	@Override
	protected String makeUrl(int page) {
		return String.format(getArguments().getString("cata"), page, PAGE_SIZE);
	}

	@Override
	protected int getModule() {
		return 2;
	}
}
