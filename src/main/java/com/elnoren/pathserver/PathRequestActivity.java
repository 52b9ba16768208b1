/*
 * onCreate wires a helper whose two hooks store either the response or a status code, then calls
 * loading(). process later runs the request synchronously through that helper and turns the stored
 * fields into the result. With a response it fills the result intent and returns RESULT_OK.
 * Without one it returns whatever status code a hook stored.
 */
package com.elnoren.pathserver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elnoren.core.util.StringUtil;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.document.Book;
import com.google.inject.Inject;

/**
 * 向路径服务器请求书的位置。usestyle 1 直接打开阅读器在线阅读，usestyle 2 把应答返回给调用者下载；
 * 失败时以 400/500/900 作为结果码返回，由调用者提示
 */
public class PathRequestActivity extends LoadingActivity {

	@Inject
	private IBookDao bookDao;

	private AsynPathRequestHelper mHelper;
	private PathResponse mResponse;
	private int mStatusCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new AsynPathRequestHelper() {
			@Override
			protected void proccesPathResponse(String bookProtocol, PathResponse pr) {
				mResponse = pr;
				mStatusCode = 400;
			}

			@Override
			protected void onException(int statusCode, PathResponse pr) {
				mStatusCode = statusCode;
			}
		}.setAlert(false).setPathClient(new AsynPathRequest());
		loading();
	}

	@Override
	protected int process(Intent result) {
		Intent intent = getIntent();
		// The extra is read and written back under this same key spelling.
		String bookProtocol = intent.getStringExtra("bookProtocal");
		mHelper.blockRequest(bookProtocol);
		if (mResponse == null) {
			return mStatusCode;
		}
		// usestyle comes from the protocol's query string: usestyle=2 gives 2.
		int usestyle = StringUtil.parseInt(Uri.parse(bookProtocol).getQueryParameter("usestyle"));
		if (usestyle == 1) {
			// The result is still filled after the reader starts, so the caller also gets the
			// response.
			startActivity(getReaderIntent(intent, bookProtocol));
		}
		result.putExtra("usestyle", usestyle);
		result.putExtra("response", mResponse);
		result.putExtra("bookProtocal", bookProtocol);
		return RESULT_OK;
	}

	/** 在线阅读：书目信息存入图书表，阅读器以 readtype 1 打开 */
	private Intent getReaderIntent(Intent intent, String bookProtocol) {
		Book book = new Book();
		// The text ssid from the response is parsed into the int id used by the book table.
		book.ssid = StringUtil.parseInt(mResponse.getSSId());
		// Only a missing book gets a row; an existing one keeps its stored details.
		if (!bookDao.exist(book.ssid)) {
			book.title = mResponse.getBookName();
			book.author = mResponse.getAuthor();
			book.publisher = mResponse.getPublisher();
			book.publishdate = mResponse.getPublishDate();
			book.pageNum = mResponse.getPages();
			bookDao.insertIfNotExist(book);
		}
		// Set after the insert, so fromType and extInfo travel only in the intent, not in the book
		// row.
		book.fromType = 1;
		book.extInfo = bookProtocol;
		// The action comes from the caller's readerAction extra. All original extras are copied
		// first, so the specific extras after them override any keys with the same name.
		Intent reader = new Intent(intent.getStringExtra("readerAction"));
		reader.putExtras(intent);
		reader.putExtra("readtype", 1);
		reader.putExtra("resdata", mResponse);
		reader.putExtra("ssid", book.ssid);
		reader.putExtra("fromType", 1);
		reader.putExtra("bookInfo", book);
		return reader;
	}
}
