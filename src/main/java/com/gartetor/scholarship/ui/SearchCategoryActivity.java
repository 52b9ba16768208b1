package com.gartetor.scholarship.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.scholarship.document.JourCategoryInfo;
import com.gartetor.scholarship.document.NPCategoryInfo;
import com.gartetor.scholarship.util.JsonParser;

import java.util.ArrayList;
import java.util.Map;

/**
 * Journal and newspaper titles, paged: with the journal channel those whose name holds the search
 * box's keyword, else (the newspaper home tile) every newspaper title, whose search bar opens the
 * newspaper search box. A tapped title opens its listing: JourOneCategoryInfoActivity or
 * NewspaperOneCategoryInfoActivity.
 */
public class SearchCategoryActivity extends SearchResultsActivity {

	private boolean journal;
	private String keyWord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("channel", getIntent().getIntExtra("channel", AbstractSearchChannelActivity.CHANNEL_NEWSPAPER));
		super.onCreate(savedInstanceState);
		journal = getIntent().getIntExtra("channel", 0) == AbstractSearchChannelActivity.CHANNEL_JOURNAL;
		keyWord = getIntent().getStringExtra("searchPath");
		rlFilter.setVisibility(View.GONE);
		setTitle();
	}

	@Override
	protected ArrayList<Map<String, Object>> getDataList() {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String url = journal ? String.format(ScholarshipWebInterfaces.URL_JOURNAL_CATE_DETAIL, encodeKeyword(keyWord), currentPage)
				: String.format(ScholarshipWebInterfaces.URL_NEWSPAPER_CATE, currentPage);
		hitCount = JsonParser.getSearchResultList(url, list);
		return list;
	}

	@Override
	protected void setAdapter() {
		adapter = new SearchResultsAdapter(this, contentList, R.layout.search_results_journal_list_item);
	}

	@Override
	protected void setTitle() {
		tvTitle.setText(journal ? "期刊" : "报纸");
	}

	/** A title's id, name, ISSN and period come as the result's dxid, title, isbn and from. */
	@Override
	protected void onListItemClick(SearchResultInfo searchResultInfo) {
		Intent intent;
		if (journal) {
			JourCategoryInfo info = new JourCategoryInfo();
			info.setMagid(searchResultInfo.getDxid());
			info.setMagname(searchResultInfo.getTitle());
			info.setIssn(searchResultInfo.getIsbn());
			info.setPeriod(searchResultInfo.getFrom());
			info.setImgLink(searchResultInfo.getCoverUrl());
			intent = new Intent(this, JourOneCategoryInfoActivity.class).putExtra("jourCateInfo", info);
		} else {
			NPCategoryInfo info = new NPCategoryInfo();
			info.setNpid(searchResultInfo.getDxid());
			info.setNpname(searchResultInfo.getTitle());
			info.setIssn(searchResultInfo.getIsbn());
			info.setPeriod(searchResultInfo.getFrom());
			intent = new Intent(this, NewspaperOneCategoryInfoActivity.class).putExtra("npCategoryInfo", info);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
	}
}
