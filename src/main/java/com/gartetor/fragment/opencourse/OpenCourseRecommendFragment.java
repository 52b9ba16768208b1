/*
 * Recommended-course list. It keeps the parent's loading and paging, but builds every URL from the
 * recommendation endpoint with only the page and page size, ignoring the stored arguments.
 */
package com.gartetor.fragment.opencourse;

import com.gartetor.WebInterfaces;

/**
 * 推荐的公开课
 */
public class OpenCourseRecommendFragment extends OpenCourseListFragment {

	public static OpenCourseRecommendFragment newInstance() {
		return withArguments(new OpenCourseRecommendFragment(), "", TYPE_CATA);
	}

	@Override
	protected String makeUrl(int page) {
		return String.format(WebInterfaces.OPENCOURSE_RECOMMEND_URL, page, PAGE_SIZE);
	}
}
