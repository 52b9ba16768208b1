/*
 * Looks up the book for a scanned ISBN inside LoadingActivity's process hook. Failures are
 * reported through a Handler, so the toasts appear on the thread that created it. process returns
 * 1 after opening the book's details and 0 on either failure.
 */
package com.gartetor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnoren.pathserver.LoadingActivity;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.SqliteScannedRecordsDao;
import com.gartetor.document.BookDetailUrlInfo;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.ui.BookDetailActivity;
import com.gartetor.scholarship.util.JsonParser;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.util.NetUtil;
import com.gartetor.util.ToastManager;

import java.util.ArrayList;

/**
 * 按扫描到的ISBN（"CaptureIsbn"）查找图书：找到时记入扫描历史并打开图书详情，找不到时提示
 */
public class CaptureISBNLoading extends LoadingActivity {
	private static final int NO_CONTENT = 1;
	private static final int NO_NETWORK = 2;

	/**
	 * Created with the activity, so it is bound to the creating thread's looper. process reports
	 * failures here instead of showing toasts itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NO_CONTENT) {
				ToastManager.showTextToast(CaptureISBNLoading.this, "没有找到该ISBN对应的图书");
			} else if (msg.what == NO_NETWORK) {
				ToastManager.showNoNetWorkMessage(CaptureISBNLoading.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the lookup as soon as the screen is created.
		loading();
	}

	@Override
	protected int process(Intent response) {
		// Without a network there is no lookup, the no-network toast is queued, and process
		// returns 0.
		if (!NetUtil.checkNetwork(this)) {
			handler.sendEmptyMessage(NO_NETWORK);
			return 0;
		}
		String isbn = getIntent().getStringExtra("CaptureIsbn");
		ArrayList<BookDetailUrlInfo> urls = new ArrayList<BookDetailUrlInfo>();
		SearchResultInfo info = new SearchResultInfo();
		// The ISBN is URL-encoded and formatted, with the domain, into the search address.
		// JsonParser fills urls and info in place.
		JsonParser.getISBNDetailUrl(String.format(WebInterfaces.ISBN_SEARCH_BASE_URL, Uri.encode(isbn), WebInterfaces.DOMAIN), urls, info);
		// An empty list means no book was found for this ISBN.
		if (urls.isEmpty()) {
			handler.sendEmptyMessage(NO_CONTENT);
			return 0;
		}
		// Recorded under the current user's name, so each user gets a separate scan history.
		SqliteScannedRecordsDao.getInstance(this, SaveLoginInfo.getUsername(this)).insertOrUpdate(info);
		Intent intent = new Intent(this, BookDetailActivity.class);
		intent.putExtra(BookDetailActivity.TYPE, BookDetailActivity.FROM_ISBN_SCANNER);
		intent.putExtra(BookDetailActivity.SEARCH_RESULT_INFO, info);
		// Only the first detail URL is passed on, even when more were found.
		intent.putExtra(BookDetailActivity.URL_INFO, urls.get(0));
		intent.putExtra(BookDetailActivity.DX_NUMBER, info.getDxid());
		startActivity(intent);
		return 1;
	}
}
