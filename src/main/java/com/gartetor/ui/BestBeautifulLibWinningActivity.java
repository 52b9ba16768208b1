/*
 * Shows award results. onCreate inflates the layout and wires the views, then starts a background
 * thread that asks JsonParser for the awards text at a fixed web address. The thread posts its
 * outcome to MyHandler on the main thread. The handler hides the progress bar and then either
 * reveals the waiting image, when the parser returned 0, or shows the rendered HTML inside the
 * info panel.
 */
package com.gartetor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.WebInterfaces;
import com.gartetor.util.JsonParser;
import com.superlib.R;

/**
 * 最美图书馆等活动的获奖信息展示界面
 */
public class BestBeautifulLibWinningActivity extends DefaultActivity implements
		View.OnClickListener {

	private ImageView ivAwait;
	private ImageView btnDone;
	private LinearLayout llWinInfo;
	private ProgressBar pbWait;
	private TextView tvContent;
	private MyHandler handler;
	/**
	 * Message codes shared by the worker thread and MyHandler.
	 */
	private final int NO_WIN_INFO = 0;
	private final int GET_WIN_INFO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.best_libs_winning);
		// The handler must exist before asynGetData starts the thread, because the thread posts to
		// it.
		handler = new MyHandler();
		initViews();
		asynGetData();
	}

	private void initViews() {
		ivAwait = (ImageView) findViewById(R.id.ivAwait);
		llWinInfo = (LinearLayout) findViewById(R.id.llWinInfo);
		btnDone = (ImageView) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
		pbWait = (ProgressBar) findViewById(R.id.pbWait);
		tvContent = (TextView) findViewById(R.id.tvContent);
		((TextView) findViewById(R.id.tvTitle)).setText("获奖信息");
	}

	private void asynGetData() {
		new Thread() {
			@Override
			public void run() {
				StringBuffer infoBuffer = new StringBuffer();
				int result = JsonParser.getAwardsInfo(
						WebInterfaces.BESTLIBS_AWARDS_INFO, infoBuffer);
				// A result of 0 means there is no award info, and any other value counts as
				// success. On success the HTML is parsed with Html.fromHtml on the worker thread,
				// so the handler only has to set the text.
				if (result == 0) {
					handler.obtainMessage(NO_WIN_INFO).sendToTarget();
				} else {
					handler.obtainMessage(GET_WIN_INFO,
							Html.fromHtml(infoBuffer.toString()))
							.sendToTarget();
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDone:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the slide-down exit animation after the normal back navigation.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

	/**
	 * Created in onCreate on the main thread, so it uses the main looper and may change views.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NO_WIN_INFO:
				pbWait.setVisibility(View.GONE);
				ivAwait.setVisibility(View.VISIBLE);
				break;
			case GET_WIN_INFO:
				pbWait.setVisibility(View.GONE);
				tvContent.setText((CharSequence) msg.obj);
				llWinInfo.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}

	}
}
