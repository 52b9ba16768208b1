/*
 * Bridges the bookshelf module to this app's storage and screens. Path refresh goes through an
 * AsynPathRequestHelper, library credentials and download-assist rows come from local DAOs, and
 * the user name and school id come from SaveLoginInfo.
 */
package com.gartetor.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elnoren.bookshelf.BookShelfActionCallBack;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.AsynPathRequest;
import com.elnoren.pathserver.AsynPathRequestHelper;
import com.elnoren.pathserver.PathResponse;
import com.gartetor.dao.SqliteBookDownloadAssistDao;
import com.gartetor.dao.SqliteLibraryLoginInfoDao;
import com.gartetor.document.OpdsLoginInfo;
import com.gartetor.opds.OpdsLibrariesActivity;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;

/**
 * The bookshelf's hooks: a new download address from the path server, the login, the free book
 * city behind the add menu's first row, and the download-assist row of a book taken off the shelf.
 */
public class BookShelfActionCallBackImpl implements BookShelfActionCallBack {

	/**
	 * Used only when deleting download-assist rows. The other methods use the context passed to
	 * them.
	 */
	private Context context;

	public BookShelfActionCallBackImpl(Context context) {
		this.context = context;
	}

	@Override
	public void onExecutePathExpired(Context context, final Book book, final AsyncTaskListenerImpl asyncTaskImpl) {
		new AsynPathRequestHelper() {
			@Override
			protected void proccesPathResponse(String bookProtocol, PathResponse pr) {
				// With a null response, asyncTaskImpl is never called, so the caller gets no
				// result at all.
				if (pr != null) {
					// The book is updated in place and then handed back through onPostExecute.
					book.pdzUrl = pr.getPdzUrl();
					asyncTaskImpl.onPostExecute(book);
				}
			}
		}.setContext(context).setPathClient(new AsynPathRequest()).execute(book.bookProtocol);
	}

	@Override
	public void onSetOpdsLoginInfo(Context context, String protocol) {
		SqliteLibraryLoginInfoDao loginInfoDao = new SqliteLibraryLoginInfoDao(context);
		// Cleared first so credentials from an earlier book do not survive when no saved library
		// matches.
		ConstantModule.LoginName = null;
		ConstantModule.LoginPw = null;
		// There is no break, so when several saved libraries match, the last one's credentials
		// win.
		for (OpdsLoginInfo loginInfo : loginInfoDao.getAll()) {
			String host = Uri.parse(loginInfo.getMainUrl()).getHost();
			// Only the hosts are compared, ignoring case, so path and query differences do not
			// matter. A login whose main URL has no host is skipped.
			if (host != null && host.equalsIgnoreCase(Uri.parse(protocol).getHost())) {
				ConstantModule.LoginName = loginInfo.getUsername();
				ConstantModule.LoginPw = loginInfo.getPassword();
			}
		}
		loginInfoDao.close();
	}

	@Override
	public String getUserName(Context context) {
		return SaveLoginInfo.getUsername(context.getApplicationContext());
	}

	@Override
	public int getSchoolId(Context context) {
		return SaveLoginInfo.getSchoolId(context.getApplicationContext());
	}

	@Override
	public void onAddBookAction(Context context) {
		context.startActivity(new Intent(context, OpdsLibrariesActivity.class));
	}

	@Override
	public void onBookDownloadAssiteDaoDeleteBook(int ssid) {
		// Rows are keyed by the ssid as a string.
		SqliteBookDownloadAssistDao.getInstance(context.getApplicationContext()).delete(String.valueOf(ssid));
	}
}
