/*
 * Shows the borrowing-information page on the WebViewer base screen, taking the title from the
 * "title" extra. getUrl reads the "url" extra and posts it to the base class handler as message 1,
 * or posts an empty string when there is no network. Back presses walk the web history and close
 * the screen with a slide-down animation only when there is nothing left to go back to.
 */
package com.gartetor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartetor.util.MyGestureListener;
import com.gartetor.util.NetUtil;
import com.gartetor.util.ToastManager;
import com.superlib.R;

/**
 * 借阅信息
 */
public class BorrowingInformationWebViewer extends WebViewer {

	private static final int NO_DATA = 0;

	private TextView tvTitle;
	private ImageView ivDone;

	private boolean isPaused;
	
	/**
	 * On NO_DATA it shows a toast, then posts an empty URL to the base handler using the same
	 * message code as getUrl.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==NO_DATA){
				ToastManager.showTextToast(BorrowingInformationWebViewer.this, "当前频道没有数据");
				handler.obtainMessage(1, "").sendToTarget();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The override only defers to MyGestureListener's own fling handling.
		gestureDetector = new GestureDetector(this, new MyGestureListener(this){
			@Override
			public boolean onFling2Down() {
				return super.onFling2Down();
			}
		});
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.borrowing_information_webview);
	}

	@Override
	protected void getUrl() {
		String urlString = getIntent().getStringExtra("url");
		if (!NetUtil.checkNetwork(this)) {
			handler.obtainMessage(1, "").sendToTarget();
		} else {
			handler.obtainMessage(1, urlString).sendToTarget();
		}
	}
	
	@Override
	protected void onPause() {
		isPaused = true;
		super.onPause();
	}
	
	@Override
	protected void injectViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getIntent().getStringExtra("title"));
		ivDone = (ImageView) findViewById(R.id.btnDone);
		ivDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
			}
		});
		// The title and close button are set up before the base class wires its own views.
		super.injectViews();
	}

	@Override
	protected void onBackBtnPressed() {
		// The in-page back button only steps back through history and never closes the screen,
		// unlike the hardware back key.
		if (webClient.canGoBack()) {
			webClient.goBack();
		}
	}

	@Override
	public void onBackPressed() {
		if (webClient.canGoBack()) {
			webClient.goBack();
		} else {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
		}
	}

	@Override
	protected void onResume() {
		isPaused = false;
		super.onResume();
	}
}
