package com.gartetor.weibo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.util.ToastManager;
import com.superlib.R;

/**
 * 分享：编辑内容（"content"与"url"）后发给已绑定的账号；没有已绑定的账号时先去绑定
 */
public class WeiboShareActivity extends DefaultActivity implements View.OnClickListener, ServiceConnection {
	private EditText etContent;
	private WeiboService.WeiboBinder binder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.titled_edit);
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.weibo_share) + " " + getIntent().getStringExtra("name"));
		findViewById(R.id.btnDone).setOnClickListener(this);
		Button btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setText(R.string.weibo_send);
		btnSend.setOnClickListener(this);
		etContent = (EditText) findViewById(R.id.etContent);
		String url = getIntent().getStringExtra("url");
		etContent.setText(getIntent().getStringExtra("content") + (url == null || url.length() == 0 ? "" : " " + url));
		bindService(new Intent(this, WeiboService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnDone) {
			onBackPressed();
		} else if (binder != null && binder.share(etContent.getText().toString())) {
			ToastManager.showTextToast(this, R.string.weibo_share_success);
			onBackPressed();
		} else {
			ToastManager.showTextToast(this, R.string.weibo_share_no_account);
			startActivity(new Intent(this, WeiboManagerActivity.class).putExtra("from", "WeiboShareActivity"));
			overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		binder = (WeiboService.WeiboBinder) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		binder = null;
	}

	@Override
	protected void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
	}
}
