/*
 * Builds the two dialogs used around login. The first is a yes/no prompt that runs a callback on
 * confirm. The second is a phone and email form that passes the typed values to a callback and
 * closes itself. Both are built from the supplied context, and the form is already showing when it
 * is returned.
 */
package com.gartetor.school;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.gartetor.R;
import com.gartetor.document.LoginResultInfo;
import com.gartetor.util.DisplayUtil;

public class DialogFactory {
	/**
	 * Receives dialog results; how many arguments it gets depends on the dialog that calls it.
	 */
	public static interface CallBack {
		void execute(Object... params);
	}

	
	public static Dialog createLoginDialog(Context context, final CallBack callBack) {
		Dialog dlg = new AlertDialog.Builder(context)
		.setTitle(R.string.please_login)
		.setMessage(R.string.please_login_msg)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs with no arguments; the negative button has no listener, so it only closes
				// the dialog.
				callBack.execute();
			}
		})
		.setNegativeButton(R.string.no, null)
		.create();
		return dlg;
	}

	

	
	public static Dialog createCompleteUserInfoDialog(Context mContext,final LoginResultInfo resultInfo, final CallBack callBack){
		final Dialog dlg = new Dialog(mContext, R.style.FullHeightDialog);
		final LayoutInflater inflater = dlg.getLayoutInflater();
		View view = inflater.inflate(R.layout.info_complete, null);
		int width=ViewGroup.LayoutParams.MATCH_PARENT;
		// Caps the form at 480 px on wider screens: a 1080 px screen gets 480, while a 480 px
		// screen fills its width.
		if(DisplayUtil.getScreenWidthInPx(mContext)>480){
			width=480;
		}
		view.setLayoutParams(new ViewGroup.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT));
		final EditText etPhone = (EditText) view.findViewById(R.id.info_phone);
		final EditText etMail = (EditText) view.findViewById(R.id.info_mail);
		Button btnComplete = (Button)view.findViewById(R.id.btn_complete);
		// These three views in the shared layout are hidden, leaving only phone, email and the
		// submit button.
		view.findViewById(R.id.info_rcvType).setVisibility(View.GONE);
		view.findViewById(R.id.info_displayname).setVisibility(View.GONE);
		view.findViewById(R.id.textdisplayname).setVisibility(View.GONE);
		
		// A known phone number is filled in and locked; its text is still read on submit.
		if(resultInfo.getPhoneNumber()>0){
			etPhone.setText(""+resultInfo.getPhoneNumber());
			etPhone.setEnabled(false);
		}else{
			etPhone.setEnabled(true);
		}
		dlg.setContentView(view, view.getLayoutParams());
		dlg.setCanceledOnTouchOutside(true);
		
		
		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = etPhone.getText().toString();
				String email = etMail.getText().toString();
				// Passes the phone first and then the email, both possibly empty strings; the
				// dialog closes after the callback returns.
				callBack.execute(phone, email);
				dlg.dismiss();
			}
		});
		dlg.show();
		return dlg;
	}
}
