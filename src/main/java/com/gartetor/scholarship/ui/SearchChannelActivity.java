package com.gartetor.scholarship.ui;

import android.content.Intent;

import com.gartetor.scholarship.ScholarshipWebInterfaces;

/**
 * The search box of the thesis channel, of the journal channel (journal titles) and of the newspaper
 * channel (any other channel): a keyword opens that channel's results.
 */
public class SearchChannelActivity extends AbstractSearchChannelActivity {

	@Override
	protected String getHintText() {
		return selectedChannel == CHANNEL_THESIS ? "搜索论文" : selectedChannel == CHANNEL_JOURNAL ? "搜索期刊" : "搜索报纸";
	}

	@Override
	public void doSearch(String keyword) {
		super.doSearch(keyword);
		boolean thesis = selectedChannel == CHANNEL_THESIS;
		Intent intent = new Intent(this, thesis ? SearchThesisActivity.class
				: selectedChannel == CHANNEL_JOURNAL ? SearchCategoryActivity.class : SearchNewspaperActivity.class);
		intent.putExtra("channel", selectedChannel);
		intent.putExtra(KEY_SEARCH_WORD, keyword);
		startActivityWithAnim(intent, thesis ? String.format(ScholarshipWebInterfaces.URL_SEARCH_THESIS,
				SearchResultsActivity.encodeKeyword(keyword)) : keyword);
	}
}
