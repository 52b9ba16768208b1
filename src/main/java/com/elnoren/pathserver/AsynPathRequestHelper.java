/*
 * Turns the outcome of an AsynPathRequest into either a success call or an error call for a
 * subclass. As a Handler, it posts status codes to itself, so handleMessage shows the matching
 * alert dialog on the handler's looper thread instead of the callback's thread. Callers must set
 * the path client, and a Context for the alerts, before calling execute or blockRequest.
 */
package com.elnoren.pathserver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elnoren.core.util.AlertDialogUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class AsynPathRequestHelper extends Handler implements AsynPathRequest.PathRequestCallback{

	private boolean alert = true;

	AsynPathRequest pathClient;

	Context context;

	private static final String TAG = "AsynPathRequestHelper";

	/**
	 * With no exception, proccesPathResponse is still called even when pr is null (after the 400
	 * alert), so implementations must accept a null pr. Other IOExceptions map to 500.
	 */
	@Override
	public void callback(String bookProtocol, PathResponse pr, AsynPathRequest client, IOException exception) {
		// When there is an exception, it is always either 900 or 500, so onException never
		// receives 400 or 0.
		int statusCode = 0;

		if (exception != null) {
			Log.e(TAG, "bookProtocol:" + bookProtocol, exception);
		}

		// The network subclasses are tested first. Every other non-null exception is an
		// IOException by its parameter type, so the next branch catches all of them.
		if (exception instanceof SocketTimeoutException || exception instanceof SocketException
				|| exception instanceof UnknownHostException) {
			if (alert)
				sendEmptyMessage(900);
			statusCode = 900;
		} else if (exception instanceof IOException) {
			if (alert)
				sendEmptyMessage(500);
			statusCode = 500;
		} else if (pr == null) {
			if (alert)
				sendEmptyMessage(400);
			statusCode = 400;
		}

		// The outcome is chosen by the exception alone: a missing pr with no exception still goes
		// to the success path.
		if (exception == null) {
			proccesPathResponse(bookProtocol, pr);
		} else {
			onException(statusCode, pr);
		}
	}

	/**
	 * Depends on setPathClient having been called, or pathClient is null here.
	 */
	public void execute(String bookProtocol) {
		Log.v(TAG, "execute");
		pathClient.request(bookProtocol, this);
	}

	public void blockRequest(String bookProtocol) {
		Log.v(TAG, "blockRequest");
		pathClient.blockRequest(bookProtocol, this);
	}

	protected abstract void proccesPathResponse(String bookProtocol, PathResponse pr);

	/**
	 * Does nothing by default, so subclasses only get error handling by overriding it.
	 */
	protected void onException(int statusCode, PathResponse pr) {
	}

	/**
	 * The context is used only by handleMessage to show alerts, and it must be set before an
	 * alerted error arrives.
	 */
	public AsynPathRequestHelper setContext(Context context) {
		this.context = context;
		return this;
	}

	public AsynPathRequestHelper setPathClient(AsynPathRequest pathClient) {
		this.pathClient = pathClient;
		return this;
	}

	public AsynPathRequestHelper setAlert(boolean alert) {
		this.alert = alert;
		return this;
	}
	
	/**
	 * Runs on the handler's looper thread, and maps the codes posted by callback to dialogs. Any
	 * other code shows nothing.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 500:
			AlertDialogUtil.alert(context, R.string.pathserver_error, R.string.pathserver_book_not_found_500);
			break;
		case 400:
			AlertDialogUtil.alert(context, R.string.pathserver_error, R.string.pathserver_http_error_400);
			break;
		case 900:
			AlertDialogUtil.alert(context, R.string.pathserver_error, R.string.pathserver_http_error_connect);
			break;
		default:
			break;
		}
	}
}
