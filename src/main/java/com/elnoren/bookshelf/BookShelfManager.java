/*
 * Lazily created singleton that forwards bookshelf actions to one BookShelfActionCallBack set from
 * outside. Only onExecutePathExpired checks for a missing callback. The other forwarders need
 * setCallBack to have been called first.
 */
package com.elnoren.bookshelf;

import android.content.Context;

import com.elnoren.other.document.Book;
import com.gartetor.task.AsyncTaskListenerImpl;

public class BookShelfManager{
	
	private BookShelfActionCallBack callBack;

	private static BookShelfManager mInstance;

	public static BookShelfManager getInstance() {
		if(mInstance == null){
			mInstance =  new BookShelfManager();
		}
		return mInstance;
	}
	
	private BookShelfManager() {
	}
	
	public void onExecutePathExpired(Context context, Book book, AsyncTaskListenerImpl asyncTaskListenerImpl) {
		// Silently skipped when no callback is set, unlike the forwarders below.
		if(callBack != null){
			callBack.onExecutePathExpired(context, book, asyncTaskListenerImpl);
		}
	}

	public BookShelfActionCallBack getCallBack() {
		return callBack;
	}

	public void setCallBack(BookShelfActionCallBack callBack) {
		this.callBack = callBack;
	}
	
	
	/**
	 * Throws NullPointerException if called before setCallBack.
	 */
	public void onSetOpdsLoginInfo(Context context,String protocol){
		callBack.onSetOpdsLoginInfo(context, protocol);
	}
	
	public String getUserName(Context context){
		return callBack.getUserName(context);
	}
	
	public int getSchoolId(Context context){
		return callBack.getSchoolId(context);
	}

	public void onAddBookAction(Context context) {
		callBack.onAddBookAction(context);
	}
	
	public void onBookDownloadAssiteDaoDeleteBook(int ssid){
		callBack.onBookDownloadAssiteDaoDeleteBook(ssid);
	}
}
