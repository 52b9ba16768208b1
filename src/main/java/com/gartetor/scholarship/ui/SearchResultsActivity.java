/*
 * onCreate builds the views and calls initSpinnerAdapter, setSpinnerAdapter and setAdapter in that
 * order, and onPostCreate asks for the first page. loadData runs getDataList on a new thread and
 * posts the page to handler, stamped with searchCount; on the main thread, the handler replaces or
 * extends contentList. onScroll asks for the next page, and defaultSetting starts a new search
 * from page one. The worker thread and the main thread share hitCount, currentPage, contentList,
 * isLoading and searchCount.
 */
package com.gartetor.scholarship.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.widget.MySpinner;
import com.gartetor.util.ToastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A paged list of search results under a search bar and a filter bar (field and sort spinners and
 * a search within the results). Subclasses fetch a page in getDataList, on a worker thread, and
 * open a tapped result in onListItemClick.
 */
public abstract class SearchResultsActivity extends DefaultActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Ties the search box started in onClick to the reply checked in onActivityResult.
	 */
	public static final int SEARCH_REQUEST_CODE = 64;
	public static final int TYPE_THESIS = 5;
	public static final int TYPE_NEWSPAPER = 3;
	/**
	 * DATA_READY replaces the rows; MORE_DATA_READY appends to them.
	 */
	private static final int DATA_READY = 1;
	private static final int MORE_DATA_READY = 2;

	protected int SORT_RELATIN = 0;
	protected int SORT_TIME = 1;
	protected int SORT_ALL_FIELD = 3;
	protected int SORT_LANGUAGE = 4;
	/**
	 * Set as sortType when a search within the results starts, with secondKeyword holding its
	 * text.
	 */
	protected int SORT_SECOND_SEARCH = 5;

	/**
	 * Total hits of the current search. getDataList sets it on the worker thread, and the handler
	 * and onScroll read it to tell whether pages remain.
	 */
	protected int hitCount = 0;
	/**
	 * Counts from 1. onScroll raises it before each further load, and defaultSetting resets it.
	 */
	protected int currentPage = 1;
	protected boolean isDownCover = true;
	protected int sortType;
	protected String secondKeyword;

	protected TextView tvTitle;
	protected View rlFilter, rlSearch, vFilterLanguage;
	protected MySpinner spAllField, spRelation, spLanguage;
	protected SearchResultsAdapter adapter;
	protected ArrayList<Map<String, Object>> contentList = new ArrayList<Map<String, Object>>();
	protected Map<Integer, ArrayAdapter<CharSequence>> spinnerAdapterContainer = new HashMap<Integer, ArrayAdapter<CharSequence>>();
	protected ProgressDialog progressDlg;

	private ListView lvContent;
	private View pbWait, footerView, rlWaitMore;
	private EditText etSecondKeyword;
	/**
	 * Set by loadData and cleared by the handler, so onScroll never starts a second page while one
	 * is pending.
	 */
	private boolean isLoading;
	/**
	 * Raised by each new search. A page stamped with an older value is dropped in the handler.
	 */
	private int searchCount;

	/**
	 * 5: a delivery was taken, 7: it failed; both show the server's message. The others add a
	 * fetched page.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
			case 7:
				// For these codes msg.obj must be the message String.
				progressDlg.dismiss();
				ToastManager.showTextToast(SearchResultsActivity.this, (String) msg.obj);
				break;
			case DATA_READY:
			case MORE_DATA_READY:
				// a page of a search before the current one
				if (msg.arg1 != searchCount) {
					break;
				}
				// A first page replaces the rows, so a repeated first load never doubles them.
				if (msg.what == DATA_READY) {
					contentList.clear();
					if (hitCount == 0) {
						ToastManager.showTextToast(SearchResultsActivity.this, "未找到相关内容");
					}
				}
				contentList.addAll((ArrayList<Map<String, Object>>) msg.obj);
				pbWait.setVisibility(View.GONE);
				rlWaitMore.setVisibility(View.GONE);
				// The footer stays while rows remain unloaded. For example, 20 rows of 45 hits
				// keeps it visible, and 45 of 45 hides it.
				footerView.setVisibility(contentList.size() < hitCount ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
				// Clears the guard only for the current search's page, letting onScroll ask for
				// the next one.
				isLoading = false;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		rlSearch = findViewById(R.id.rlSearch);
		rlFilter = findViewById(R.id.rlFilter);
		vFilterLanguage = findViewById(R.id.vFilterLanguage);
		spAllField = (MySpinner) findViewById(R.id.spAllField);
		spRelation = (MySpinner) findViewById(R.id.spRelation);
		spLanguage = (MySpinner) findViewById(R.id.spLanguage);
		etSecondKeyword = (EditText) findViewById(R.id.etSecondKeyword);
		pbWait = findViewById(R.id.pbWait);
		lvContent = (ListView) findViewById(R.id.lvContent);
		// btnMore is hidden, so further pages load only by scrolling; rlWaitMore shows one
		// loading.
		footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_more, null);
		rlWaitMore = footerView.findViewById(R.id.rlWaitMore);
		footerView.findViewById(R.id.btnMore).setVisibility(View.GONE);
		// Added before setAdapter, which older ListView versions require for footers.
		lvContent.addFooterView(footerView);
		progressDlg = new ProgressDialog(this);
		progressDlg.setCancelable(true);
		// In a subclass these run inside super.onCreate, before it reads its own extras. So
		// setAdapter must not depend on fields the subclass sets afterwards, and it must leave
		// adapter non-null for the next line.
		initSpinnerAdapter();
		setSpinnerAdapter();
		setAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(this);
		lvContent.setOnScrollListener(this);
		rlSearch.setOnClickListener(this);
		findViewById(R.id.btnSecondSearch).setOnClickListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclasses read their extras after super.onCreate, so the first page starts here.
		loadData(false);
	}

	protected abstract ArrayList<Map<String, Object>> getDataList();

	protected abstract void setAdapter();

	protected abstract void setTitle();

	protected abstract void onListItemClick(SearchResultInfo searchResultInfo);

	protected void initSpinnerAdapter() {
	}

	protected void setSpinnerAdapter() {
	}

	protected ArrayAdapter<CharSequence> getSpinnerAdapter(int arrayId) {
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, arrayId, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return spinnerAdapter;
	}

	protected void setSpinner(MySpinner spinner, int arrayId) {
		// Expects an adapter stored under arrayId in spinnerAdapterContainer, such as one from
		// getSpinnerAdapter. A missing key passes null.
		spinner.setAdapter(spinnerAdapterContainer.get(arrayId));
	}

	/** Starts again from the first page. */
	protected void defaultSetting() {
		// Stamping the new search makes the handler drop any page still loading for the old one.
		searchCount++;
		currentPage = 1;
		contentList.clear();
		adapter.notifyDataSetChanged();
		pbWait.setVisibility(View.VISIBLE);
		loadData(false);
	}

	/** The keyword as it goes into a URL; null stays null. */
	protected static String encodeKeyword(String keyword) {
		try {
			// For example, "C++ lab" becomes "C%2B%2B+lab".
			return keyword == null ? null : URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return keyword;
		}
	}

	private void loadData(final boolean more) {
		isLoading = true;
		// Snapshot passed as arg1, so the handler can tell which search this page belongs to.
		final int search = searchCount;
		new Thread() {
			@Override
			public void run() {
				// getDataList runs off the main thread, so it must not touch views. hitCount,
				// which it sets, is read once this message arrives.
				handler.obtainMessage(more ? MORE_DATA_READY : DATA_READY, search, 0, getDataList()).sendToTarget();
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rlSearch) {
			// The search box gets this screen's channel and keyword and, after a new search, asks
			// this screen to close.
			startActivityForResult(new Intent(getIntent()).setClass(this, SearchChannelActivity.class), SEARCH_REQUEST_CODE);
		} else if (v.getId() == R.id.btnSecondSearch && etSecondKeyword.getText().length() > 0) {
			secondKeyword = etSecondKeyword.getText().toString();
			sortType = SORT_SECOND_SEARCH;
			defaultSetting();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer row sits at position contentList.size(), so taps on it are ignored.
		if (position < contentList.size()) {
			onListItemClick((SearchResultInfo) contentList.get(position).get("resultInfo"));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The last row plus the footer count in totalItemCount. For example, with 20 rows and a
		// footer (21), first 15 and 6 visible reach 21, so page 2 loads if hits exceed 20.
		if (!isLoading && firstVisibleItem + visibleItemCount == totalItemCount && contentList.size() > 0
				&& contentList.size() < hitCount) {
			rlWaitMore.setVisibility(View.VISIBLE);
			// Raised before loadData because getDataList reads currentPage.
			currentPage++;
			loadData(true);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes only when the search box returned isFinish true.
		if (requestCode == SEARCH_REQUEST_CODE && data != null && data.getBooleanExtra("isFinish", false)) {
			finish();
		}
	}
}
