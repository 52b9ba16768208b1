/*
 * Links book downloads to the shelf. addTask inserts a missing book as incomplete, downloads
 * pdzUrl to the shelf's book file through DownloadManager, and marks the book completed when done.
 * On an HTTP 410, the path is requested again and addTask is retried with the same arguments.
 * bridge must be called first, because addTask reads the stored context.
 */
package com.elnoren.download.book;

import android.content.Context;

import com.elnoren.bookshelf.BookShelfManager;
import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.download.DownloadListener;
import com.elnoren.download.DownloadListenerImpl;
import com.elnoren.download.DownloadManager;
import com.elnoren.download.error.FileAlreadyExistException;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.gartetor.task.AsyncTaskListenerImpl;

import java.io.File;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;

/**
 * 书籍下载：加入书架（未完成），下载文件，完成后标记书架图书；地址过期时重新请求路径
 */
public class BookDownloadProvider {

	private Context mContext;

	public void bridge(Context context) {
		mContext = context;
	}

	public void destroy() {
		mContext = null;
	}

	public void addTask(Book book, IShelfDao shelfDao, DownloadListener listener) {
		addTask(book, shelfDao, listener, ConstantModule.USER_AGENT, ConstantModule.LoginName, ConstantModule.LoginPw);
	}

	public void addTask(final Book book, final IShelfDao shelfDao, final DownloadListener listener, final String userAgent,
			final String user, final String password) {
		// Captured so the retry still has a context after destroy clears mContext.
		final Context context = mContext;
		String id = String.valueOf(book.ssid);
		if (DownloadManager.hasTask(id)) {
			DownloadManager.addListener(id, listener);
			return;
		}
		// An existing shelf entry is left as it is and keeps its completed flag.
		if (!shelfDao.isExist(book.ssid, context)) {
			book.completed = 0;
			shelfDao.insert(book, context);
		}
		DownloadManager.add(context, id, book.pdzUrl, UtilBookshelf.getBookFile(book), userAgent, user, password, new DownloadListenerImpl() {
			@Override
			public void onCompleted(String id) {
				book.completed = 1;
				shelfDao.updateCompletedFlag(book.ssid);
			}

			@Override
			public void onError(String id, Throwable error) {
				// A file that already exists counts as a finished download.
				if (error instanceof FileAlreadyExistException) {
					onCompleted(id);
				} else if (error instanceof HttpRetryException
						&& ((HttpRetryException) error).responseCode() == HttpURLConnection.HTTP_GONE) {
					// 下载地址已过期：重新请求路径后继续下载
					BookShelfManager.getInstance().onExecutePathExpired(context, book, new AsyncTaskListenerImpl() {
						@Override
						public void onPostExecute(Object result) {
							// DownloadManager removes the task before posting onError, so this
							// call starts a new task instead of only attaching a listener.
							addTask(book, shelfDao, listener, userAgent, user, password);
						}
					});
				}
			}
		});
		DownloadManager.addListener(id, listener);
	}

	public void removeListener(String id, DownloadListener listener) {
		DownloadManager.removeListener(id, listener);
	}

	/** 下载封面，完成后通知书架刷新 */
	public void downloadCover(final Context context, String id, String url, String path) {
		// The 'cover' prefix keeps this id apart from a book download with the same id, and no
		// credentials are sent.
		DownloadManager.add(context, "cover" + id, url, new File(path), ConstantModule.USER_AGENT, null, null, new DownloadListenerImpl() {
			@Override
			public void onCompleted(String id) {
				// Notifying the all-books URI lets observers reload the shelf with the new cover.
				context.getContentResolver().notifyChange(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI, null);
			}
		});
	}
}
