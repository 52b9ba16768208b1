package com.gartetor.school;

import android.content.Context;

import com.gartetor.WebInterfaces;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;

/**
 * Asks the server for the school list's version. The result is true when it differs from the
 * version saved with the last download; the server's version is kept in remoteVersion.
 */
public class CheckVersionTask extends MyAsyncTask<Void, Void, Boolean> {

	public static String remoteVersion;

	private Context context;
	private AsyncTaskListener asyncTaskListener;

	public CheckVersionTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		remoteVersion = JsonParser.getSchoolListVersion(WebInterfaces.URL_SCHOOLCOUNT);
		return remoteVersion != null && !remoteVersion.equals(SaveLoginInfo.getVersionCode(context));
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
	}

	public void setAsynTaskListener(AsyncTaskListener asyncTaskListener) {
		this.asyncTaskListener = asyncTaskListener;
	}
}
