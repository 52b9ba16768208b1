package com.elnoren.bookshelf;

import android.content.Context;

import com.elnoren.other.document.Book;
import com.gartetor.task.AsyncTaskListenerImpl;

/**
 * Hooks supplied by the host app. BookShelfManager calls every method except onExecutePathExpired
 * without a null check.
 */
public interface BookShelfActionCallBack {
	/**
	 * 执行路径失效操作
	 * 
	 * @param context
	 * @param book
	 * @param asyncTaskImpl
	 */
	public void onExecutePathExpired(Context context, Book book, AsyncTaskListenerImpl asyncTaskImpl);
	
	/**
	 * set opds protocol param
	 * @param context
	 */
	public void onSetOpdsLoginInfo(Context context,String protocol);
	
	public String getUserName(Context context);
	
	public int getSchoolId(Context context);

	public void onAddBookAction(Context context);
	
	public void onBookDownloadAssiteDaoDeleteBook(int ssid);
}
