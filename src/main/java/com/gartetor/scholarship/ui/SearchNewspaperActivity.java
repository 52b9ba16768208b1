/*
 * Searches newspaper articles through a formatted web URL and opens the chosen result, building on
 * the paging list of SearchResultsActivity. onCreate fixes the field and sort tables before the
 * base setup. The spinner listener changes mField, mSort and sortType and reloads the list, and
 * getDataList turns those values into the query URL for each page. A tapped result either opens in
 * NewsPaperWebViewer, offers a document transfer that runs on a worker thread and reports to the
 * inherited handler, or shows a toast.
 */
package com.gartetor.scholarship.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elnoren.core.util.StringUtil;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.scholarship.document.DocumentTransferInfo;
import com.gartetor.scholarship.util.JsonParser;
import com.gartetor.scholarship.widget.MySpinner;
import com.gartetor.util.NetUtil;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;

import java.util.ArrayList;
import java.util.Map;

public class SearchNewspaperActivity extends SearchResultsActivity {
	/**
	 * Field codes sent in the search URL are not contiguous, and the order in the fields table,
	 * not these values, decides which spinner position maps to which code.
	 */
	private final static int FIELD_ALL = 0;
	private final static int FIELD_TITLE = 1;
	private final static int FIELD_AHTHOR = 2;
	private final static int FIELD_FROM = 5;
	private final static int FIELD_CONTENT = 4;

	private String keyWord;
	private String searchPath;
	private String title;
	private String searchUrl;
	private String searchHistory;
	/**
	 * Tables that map a spinner position to a code: fields position 3 gives FIELD_FROM (5) and
	 * position 4 gives FIELD_CONTENT (4).
	 */
	private int[] fields;
	private int[] sorts;
	private int mSort;
	private int mField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These inherited sort codes and the two tables below are set before super.onCreate, so
		// they already hold these values while the base class sets itself up.
		SORT_RELATIN = 2;
		SORT_SECOND_SEARCH = 5;

		fields = new int[] { FIELD_ALL, FIELD_TITLE, FIELD_AHTHOR, FIELD_FROM, FIELD_CONTENT };
		sorts = new int[] { SORT_RELATIN, SORT_TIME };

		mField = FIELD_ALL;
		mSort = SORT_RELATIN;

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// The keyword arrives under the extra named searchPath, and without one the filter row is
		// hidden.
		keyWord = intent.getStringExtra("searchPath");
		searchUrl = intent.getStringExtra("searchUrl");
		title = intent.getStringExtra("title");
		isDownCover = false;
		if (keyWord == null) {
			rlFilter.setVisibility(View.GONE);
		}
		setTitle();
	}

	@Override
	protected ArrayList<Map<String, Object>> getDataList() {
		ArrayList<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();

		// A supplied searchUrl takes precedence over both keyword searches. Otherwise a second
		// search sends secondKeyword with the original keyword, field 0 and relevance sort, and a
		// plain search sends the current field and sort.
		if (!StringUtil.isEmpty(searchUrl)) {
			searchPath = searchUrl;
		} else if (sortType == SORT_SECOND_SEARCH) {
			searchPath = String.format(ScholarshipWebInterfaces.URL_SEARCH_NEWSPAPER, encodeKeyword(secondKeyword), encodeKeyword(keyWord), 0, SORT_RELATIN, "y");
		} else {
			searchPath = String.format(ScholarshipWebInterfaces.URL_SEARCH_NEWSPAPER, encodeKeyword(keyWord), "", mField, mSort, "");
		}

		// The page number is appended as text, so page 2 requests searchPath followed by 2, and
		// the parser fills bookList and returns the value stored as hitCount.
		hitCount = JsonParser.getSearchResultList(searchPath + currentPage, bookList);
		// searchHistory is built and requested only on the first load, with that load's hit count
		// appended, and the returned string is not used.
		if (searchHistory == null) {
			searchHistory = String.format(ScholarshipWebInterfaces.SEARCH_HISTORY_URL, ScholarshipWebInterfaces.NP_DOMAIN, 24, encodeKeyword(keyWord), encodeKeyword(keyWord));
			NetUtil.getString(searchHistory + hitCount);
		}
		return bookList;
	}

	@Override
	protected void setAdapter() {
		adapter = new SearchResultsAdapter(this, contentList, R.layout.search_results_journal_list_item);
		adapter.setType(TYPE_NEWSPAPER);
	}

	@Override
	protected void setSpinnerAdapter() {
		setSpinner(spAllField, R.array.all_field_newspaper);
		setSpinner(spRelation, R.array.by_relation);
		setSpinner(spLanguage, R.array.by_language);
		spAllField.setOnItemSelectedListener(spListener);
		spRelation.setOnItemSelectedListener(spListener);
		spLanguage.setOnItemSelectedListener(spListener);

		vFilterLanguage.setVisibility(View.GONE);
	}

	@Override
	protected void initSpinnerAdapter() {
		// Adapters are cached by array resource id, including the two journal arrays that
		// setSpinnerAdapter here does not pick.
		spinnerAdapterContainer.put(R.array.all_field_journalch, getSpinnerAdapter(R.array.all_field_journalch));
		spinnerAdapterContainer.put(R.array.all_field_journalen, getSpinnerAdapter(R.array.all_field_journalen));
		spinnerAdapterContainer.put(R.array.all_field_newspaper, getSpinnerAdapter(R.array.all_field_newspaper));
		spinnerAdapterContainer.put(R.array.by_relation, getSpinnerAdapter(R.array.by_relation));
		spinnerAdapterContainer.put(R.array.by_language, getSpinnerAdapter(R.array.by_language));
	}

	@Override
	protected void setTitle() {
		// A non-empty title replaces the default heading and also hides the search bar.
		if (!StringUtil.isEmpty(title)) {
			tvTitle.setText(title);
			rlSearch.setVisibility(View.GONE);
		} else {
			tvTitle.setText("报纸");
		}
	}

	@Override
	protected void onListItemClick(final SearchResultInfo searchResultInfo) {
		String dxid = searchResultInfo.getDxid();
		// Results with a reader URL open online, and the dxid falls back to the dxid query
		// parameter of that URL when the result carries none.
		if (!StringUtil.isEmpty(searchResultInfo.getReaderUrl())) {
			Intent intent = new Intent(this, NewsPaperWebViewer.class);
			intent.putExtra("url", searchResultInfo.getReaderUrl());
			intent.putExtra("title", searchResultInfo.getTitle());
			if (StringUtil.isEmpty(dxid)) {
				dxid = NetUtil.getParam(NetUtil.parseUrl(searchResultInfo.getReaderUrl()), "dxid");
			}
			intent.putExtra("dxid", dxid);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
			StatWrapper.onReadNewspaperOnLine(this);
		} else if (!StringUtil.isEmpty(searchResultInfo.getFirsturl())) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("没有该文章的全文，是否进行文献传递？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					transmitDocument(searchResultInfo.getFirsturl());
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} else {
			ToastManager.showTextToast(this, "暂不能阅读！");
		}
	}

	private MySpinner.OnItemSelectedListener spListener = new MySpinner.OnItemSelectedListener() {

		@Override
		public void onItemSelected(View view, int position) {
			if (view.equals(spAllField)) {
				sortType = SORT_ALL_FIELD;
				// sortType is set on every selection, but the list resets through defaultSetting
				// only when the position is in range and picks a different code, so reselecting
				// the current entry does not reload.
				if (position >= 0 && position < fields.length && mField != fields[position]) {
					mField = fields[position];
					defaultSetting();
				}
			} else if (view.equals(spRelation)) {
				sortType = SORT_RELATIN;
				if (position >= 0 && position < sorts.length && mSort != sorts[position]) {
					mSort = sorts[position];
					defaultSetting();
				}
			} else if (view.equals(spLanguage)) {
				// The language filter row is hidden in setSpinnerAdapter, and a selection here
				// only changes sortType.
				sortType = SORT_LANGUAGE;
			}
		}

	};

	/**
	 * The transfer request runs on its own thread, with the progress dialog shown before the
	 * thread starts, and the server message goes to the handler with what 5 or 7.
	 */
	public void transmitDocument(final String url) {
		progressDlg.setMessage("正在进行文献传递…");
		progressDlg.show();
		Thread transferThread = new Thread() {
			@Override
			public void run() {
				// Everything after the first '&' of firsturl is kept as the request parameters.
				// With no '&', indexOf gives -1, so the whole URL is kept.
				String transmitParam = url.substring(url.indexOf('&') + 1);
				DocumentTransferInfo documentTransferInfo = JsonParser.documentTransfer(ScholarshipWebInterfaces.JOURNAL_DOCUMENT_TRANSMIT_REQUEST_URL + transmitParam);
				int code = documentTransferInfo.getCode();
				// 5: transfer accepted, 7: transfer failed
				if (code == 0 || code == 1) {
					handler.obtainMessage(5, documentTransferInfo.getMsg()).sendToTarget();
				} else {
					handler.obtainMessage(7, documentTransferInfo.getMsg()).sendToTarget();
				}
			}
		};
		transferThread.start();
	}

}
