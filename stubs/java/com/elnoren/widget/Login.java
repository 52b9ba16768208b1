package com.elnoren.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the reader's sign-in screen of the book service, which a book bound to a user
 * opens. Signing in to that service is not rebuilt: the screen only names the user the book
 * asks for.
 */
public class Login extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("请以 " + getIntent().getStringExtra("userName") + " 登录后阅读此书");
		setContentView(text);
	}
}
