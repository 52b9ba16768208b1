/*
 * Feedback screen: onCreate wires the done and send buttons to onClick, which checks the text,
 * builds the request URL from it plus the stored e-mail, phone and name, and runs it on a
 * VisitNetForResultTask whose onPostExecute reports the outcome.
 */
package com.gartetor.ui.settings;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.WebInterfaces;
import com.gartetor.logic.VisitNetForResultTask;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.util.ToastManager;
import com.superlib.R;

/**
 * 意见反馈：把填写的内容连同用户的邮箱、电话和姓名提交到服务器
 */
public class SuggestionActivity extends DefaultActivity implements View.OnClickListener {
	private EditText etContent;
	private Button btnSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.titled_edit);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.suggestions);
		findViewById(R.id.btnDone).setOnClickListener(this);
		etContent = (EditText) findViewById(R.id.etContent);
		etContent.setHint(R.string.feedback_hint);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setText(R.string.feedback_submit);
		btnSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnDone) {
			onBackPressed();
			return;
		}
		// Trimmed, so text of only spaces counts as empty and nothing is sent.
		String body = etContent.getText().toString().trim();
		if (body.length() == 0) {
			ToastManager.showTextToast(this, R.string.feedback_empty);
			return;
		}
		// A phone of zero or less goes into the URL as an empty value instead of a number.
		long phone = SaveLoginInfo.getPhoneNumber(this);
		String url = String.format(WebInterfaces.FEEDBACK_URL, Uri.encode(body), Uri.encode(SaveLoginInfo.getEmail(this)),
				phone <= 0 ? "" : String.valueOf(phone), Uri.encode(SaveLoginInfo.getName(this)));
		// Disabled until the reply arrives so repeated taps send only one request; onPostExecute
		// enables it again whatever the result.
		btnSend.setEnabled(false);
		VisitNetForResultTask task = new VisitNetForResultTask();
		task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
			@Override
			public void onPostExecute(Object result) {
				btnSend.setEnabled(true);
				// Only a result equal to Integer 1 counts as success; null or any other value
				// shows the failure toast and leaves the screen open.
				if (Integer.valueOf(1).equals(result)) {
					ToastManager.showTextToast(SuggestionActivity.this, R.string.feedback_success);
					onBackPressed();
				} else {
					ToastManager.showTextToast(SuggestionActivity.this, R.string.feedback_failed);
				}
			}
		});
		task.execute(url);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
	}
}
