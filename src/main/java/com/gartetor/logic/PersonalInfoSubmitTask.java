/*
 * Submits name, phone, school and email to the profile-modify endpoint and reports the outcome to
 * the listener as a Boolean. doInBackground needs at least four strings, in the order name, phone,
 * school, email. Success means the parsed result is non-null and its result code is 1.
 */
package com.gartetor.logic;

import android.net.Uri;
import android.util.Log;

import com.gartetor.WebInterfaces;
import com.gartetor.document.PersonalInfoModifyResult;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;

public class PersonalInfoSubmitTask extends MyAsyncTask<String, Void, Boolean>{

	private static final String TAG = PersonalInfoSubmitTask.class.getSimpleName();
	private AsyncTaskListener asyncTaskListener;
	
	@Override
	protected Boolean doInBackground(String... values) {
		String name = values[0];
		String phone = values[1];
		String school = values[2];
		String email = values[3];
		// The format takes its arguments in the order phone, email, name, school, which differs
		// from the input order. Each value is URL-encoded so that spaces or '&' cannot break the
		// query string.
		String url = String.format(WebInterfaces.PERSONAL_INFO_MODIFY_URL,
				Uri.encode(phone), Uri.encode(email), Uri.encode(name), Uri.encode(school));
		
		PersonalInfoModifyResult modifyResult = JsonParser.getPersonInfoModifyResult(url);
		if(null!= modifyResult && modifyResult.getResult()==1){
			Log.i(TAG, "submit result:"+(modifyResult.getMsg()!=null?modifyResult.getMsg():"")+", state code:"+modifyResult.getResult());
			return true;
		}else{
			Log.i(TAG, "submit failed");
			return false;
		}
		
	}
	
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(null!=asyncTaskListener){
			asyncTaskListener.onPostExecute(result);
		}
		asyncTaskListener = null;
	}


	public AsyncTaskListener getAsyncTaskListener() {
		return asyncTaskListener;
	}


	/**
	 * The setter accepts only AsyncTaskListenerImpl, although the field and the getter use the
	 * interface type.
	 */
	public void setAsyncTaskListener(AsyncTaskListenerImpl asyncTaskListener) {
		this.asyncTaskListener = asyncTaskListener;
	}
	
	

}
