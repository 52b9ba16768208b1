/*
 * A search screen on AbstractSearchChannelActivity that sets its hint and finishes itself after
 * each search.
 */
package com.gartetor.ui;

import com.gartetor.scholarship.ui.AbstractSearchChannelActivity;

/**
 * 公开课搜索（channel 6）：输入或选择历史关键词后，把关键词作为结果交回OpenCourseActivity
 */
public class OpenCourseSearchActivity extends AbstractSearchChannelActivity {

	@Override
	protected String getHintText() {
		return "搜索公开课";
	}

	@Override
	public void doSearch(String keyword) {
		super.doSearch(keyword);
		setFinish(true);
	}
}
