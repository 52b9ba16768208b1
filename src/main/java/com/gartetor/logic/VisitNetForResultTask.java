package com.gartetor.logic;

import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Visits a URL and hands on the reply's result: 1 when the server did it, 0 when it refused or
 * could not be reached.
 */
public class VisitNetForResultTask extends MyAsyncTask<String, Void, Integer> {

	private AsyncTaskListener asyncTaskListener;

	@Override
	protected Integer doInBackground(String... urls) {
		try {
			return new JSONObject(NetUtil.getString(urls[0])).optInt("result");
		} catch (JSONException | NullPointerException e) {
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
	}

	public void setAsyncTaskListener(AsyncTaskListener asyncTaskListener) {
		this.asyncTaskListener = asyncTaskListener;
	}
}
