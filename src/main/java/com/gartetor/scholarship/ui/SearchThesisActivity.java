package com.gartetor.scholarship.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elnoren.core.util.AlertDialogUtil;
import com.elnoren.core.util.StringUtil;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.AsynPathRequestHelper;
import com.elnoren.pathserver.PathRequestActivity;
import com.elnoren.pathserver.PathResponse;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipManager;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.scholarship.document.DocumentTransferInfo;
import com.gartetor.scholarship.util.JsonParser;
import com.gartetor.util.NetUtil;
import com.gartetor.util.StatWrapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class SearchThesisActivity extends SearchResultsActivity {
	/**
	 * Request code that onActivityResult uses to tell a PathRequestActivity result apart from
	 * others.
	 */
	protected static final int ACTIVITY_PATH_REQUEST = 1026561;

	private String searchPath;
	/**
	 * Written by onListItemClick before the confirm dialog and read by the transfer thread, so it
	 * holds the URL of the most recently tapped transferable item.
	 */
	private String transferUrl;
	private AsynPathRequestHelper pathRequestHelper;

	@Inject
	protected IShelfDao shelfDao;
	@Inject
	@Named("uniqueId")
	private String uniqueId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchPath = getIntent().getStringExtra("searchPath");
		isDownCover = false;
		setTitle();
		// The helper only receives result codes from onActivityResult, and its response callback
		// does nothing here.
		pathRequestHelper = new AsynPathRequestHelper() {
			@Override
			protected void proccesPathResponse(String bookProtocol, PathResponse pathResponse) {
			}
		}.setContext(this);
	}

	@Override
	protected ArrayList<Map<String, Object>> getDataList() {
		ArrayList<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
		// The current page number is appended to the passed searchPath as text, and the parser
		// fills bookList and returns the value kept as hitCount.
		hitCount = JsonParser.getSearchResultList(searchPath + currentPage, bookList);
		return bookList;
	}

	@Override
	protected void setAdapter() {
		adapter = new SearchResultsAdapter(this, contentList, R.layout.search_results_journal_list_item);
		adapter.setType(TYPE_THESIS);
	}

	@Override
	protected void setTitle() {
		tvTitle.setText("论文");
		// Thesis results offer no filter options, so the filter row is hidden along with setting
		// the heading.
		rlFilter.setVisibility(View.GONE);
	}

	@Override
	protected void onListItemClick(SearchResultInfo searchResultInfo) {
		String readUrl = searchResultInfo.getReaderUrl();
		String transfer = searchResultInfo.getFirsturl();
		// A non-empty reader URL wins over transfer, and a result with neither does nothing on
		// tap.
		if (readUrl != null && !readUrl.equals("")) {
			readThesis(readUrl);
		} else if (transfer != null) {
			// Only the text after the first '&' of firsturl is reused as the parameters of the
			// transfer request URL.
			String transmitParam = transfer.substring(transfer.indexOf("&") + 1);
			transferUrl = ScholarshipWebInterfaces.JOURNAL_DOCUMENT_TRANSMIT_REQUEST_URL + transmitParam;
			showDialog();
		}

	}

	private void showDialog() {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(R.string.sure_to_transfer)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						transfer();
					}
				}).setNegativeButton(R.string.no, null).create().show();
	}

	private void transfer() {
		progressDlg.setMessage("正在进行文献传递…");
		progressDlg.show();
		Thread transferThread = new Thread() {
			@Override
			public void run() {
				DocumentTransferInfo documentTransferInfo = JsonParser.documentTransfer(transferUrl);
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

	private void readThesis(String readurl) {
		if (readurl.startsWith(ScholarshipWebInterfaces.PROTOCOL_READ_URL)) {
			int pos = readurl.indexOf("book://");
			int startIndex;
			String url;
			if (pos > -1) {
				url = readurl.substring(pos);
				openBook(url);
				StatWrapper.onReadBookOnLine(this);
			} else {
				startIndex = readurl.indexOf("readurl=") + 8;
				url = readurl.substring(startIndex);
				Intent intent = new Intent(this, ReadOnlinePdf.class);
				intent.putExtra("url", url);
				startActivity(intent);
				StatWrapper.onReadDissOnLine(this);
			}
		} else if (readurl.contains(ScholarshipWebInterfaces.PROTOCOL_PIC_READ_FLAG)) {
			String dxid = NetUtil.getParam(NetUtil.parseUrl(readurl), "dxid");
			Intent intent = new Intent(this, LoadingJournalActivity.class);
			intent.putExtra("dxid", dxid);
			startActivity(intent);
			StatWrapper.onReadDissOnLine(this);
		}
	}

	private boolean openBook(String bookProtocal) {
		boolean isExist = false;
		int ssid = 0;
		int usestyle = -1;
		List<NameValuePair> valuePairs = null;
		try {
			// Query parameters of the protocol are decoded as GBK, and a protocol that cannot be
			// parsed as a URI returns false without opening anything.
			valuePairs = URLEncodedUtils.parse(new URI(bookProtocal), "gbk");
		} catch (Exception e) {
			return isExist;
		}

		for (NameValuePair valuePair : valuePairs) {
			if (valuePair.getName().equals("ssid")) {
				ssid = StringUtil.parseInt(valuePair.getValue());
			} else if (valuePair.getName().equals("usestyle")) {
				usestyle = StringUtil.parseInt(valuePair.getValue());
			}
		}
		// An ssid still 0 after the loop, for instance when the parameter is absent, opens nothing
		// and returns false.
		if (ssid == 0) {
			return isExist;
		}
		// With usestyle 2, a book already on the shelf is reported in a dialog on the parent
		// activity when there is one, instead of being requested again.
		if (usestyle == 2) {
			boolean isBookExist = shelfDao.isExist(ssid);
			if (isBookExist) {
				Context context = getParent();
				if (null == context)
					context = this;
				AlertDialogUtil.alert(context, "这本书已经存在!");
				return isExist;
			}
		}

		try {
			// NO_HISTORY keeps PathRequestActivity off the back stack, and the protocol, reader
			// action, user name and uniqueId travel as extras.
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setClass(this, PathRequestActivity.class);
			intent.putExtra("bookProtocal", bookProtocal);
			intent.putExtra("readerAction", ConstantModule.ReaderExAction);
			String userName = ScholarshipManager.getInstance().getUsername4BookReader();
			intent.putExtra("userName", userName);
			intent.putExtra("uniqueId", uniqueId);
			startActivityForResult(intent, ACTIVITY_PATH_REQUEST);
		} catch (ActivityNotFoundException e) {

		}
		// true is returned once the request was attempted, even when PathRequestActivity could not
		// be started.
		isExist = true;

		return isExist;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_PATH_REQUEST) {
			// Any result code other than RESULT_OK is passed to pathRequestHelper as an empty
			// message.
			if (resultCode != RESULT_OK) {
				pathRequestHelper.sendEmptyMessage(resultCode);
			} else if (resultCode == RESULT_OK) {
				int usestyle = data.getIntExtra("usestyle", -1);
				PathResponse pathResponse = (PathResponse) data.getSerializableExtra("response");
				String bookProtocal = data.getStringExtra("bookProtocal");
			}
		} else if (requestCode == SEARCH_REQUEST_CODE) {
			// A search screen started with SEARCH_REQUEST_CODE can close this one by returning
			// isFinish true, and a null data intent keeps it open.
			if (data != null) {
				boolean isFinish = data.getBooleanExtra("isFinish", false);
				if (isFinish) {
					finish();
				}
			}
		}
	}
}
