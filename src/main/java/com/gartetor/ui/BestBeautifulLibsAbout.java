/*
 * Shows the rules and details of the library activity. onCreate finds the views, starts a thread
 * that fills aboutInfo through JsonParser, and binds to LoginService. The thread reports DATA_OK
 * or DATA_FAIL to the main-thread handler. On success the handler fills the text views and the
 * WebView from the keys "des", "reward", "startTime" and "endTime", and downloads the cover from
 * "image". Each exit from the screen goes through finish(), which returns the isAction flag to the
 * caller.
 */
package com.gartetor.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.util.L;
import com.gartetor.WebInterfaces;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.WebImgDownlaodTask;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.school.LoginService;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.util.JsonParser;
import com.gartetor.util.NetUtil;
import com.elnoren.core.util.StringUtil;
import com.superlib.R;

import java.util.HashMap;

/**
 * 最美图书馆活动规则介绍、关于活动界面
 */
public class BestBeautifulLibsAbout extends DefaultActivity implements
		View.OnClickListener {

	private TextView tvTitle = null;
	private ImageView ivDone = null;
	private Button btnAction = null;

	private LinearLayout llContent = null;
	private TextView tvTip = null;
	private FrameLayout loadStateContainer = null;
	private ProgressBar pbWait = null;

	private ImageView ivActivity = null;

	/**
	 * Sent back as the "isAction" extra. It becomes true only after the action button is pressed
	 * while the login service reports that no login is needed.
	 */
	private boolean isAction = false;
	public static final String ISACTION = "isAction";
	/**
	 * Passed to setResult as the result code.
	 */
	public static final int REQUSETCODE = 2457;

	/**
	 * Filled by the worker thread and read by the handler only after DATA_OK is posted, which
	 * happens after the parser has returned.
	 */
	HashMap<String, StringBuffer> aboutInfo = null;
	@Deprecated
	private TextView tvRule;
	@Deprecated
	private TextView tvReward;
	@Deprecated
	private TextView tvStartDate;
	@Deprecated
	private TextView tvEndDate;
	private WebView wvContent;
	
	private static final int DATA_OK = 1;
	private static final int DATA_FAIL = 2;
	
	ImageCache imageCache = null;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// Both outcomes hide the progress bar first; on failure the content is then swapped
			// for the tip text.
			pbWait.setVisibility(View.GONE);
			llContent.setVisibility(View.VISIBLE);
			if (what == DATA_FAIL) {
				llContent.setVisibility(View.GONE);
				tvTip.setVisibility(View.VISIBLE);
				tvTip.setText("加载失败");
			} else if (what == DATA_OK) {
				llContent.setVisibility(View.VISIBLE);
				L.e(aboutInfo.toString());
				downloadCover();
				// Each key is dereferenced directly, so for DATA_OK the map must hold all four of
				// these keys, plus "image" for downloadCover.
				String rule = aboutInfo.get("des").toString();
				String reward = aboutInfo.get("reward").toString();
				String startTime = aboutInfo.get("startTime").toString();
				String endTime = aboutInfo.get("endTime").toString();
				
				tvRule.setText(rule);
				tvReward.setText(reward);
				tvStartDate.setText(startTime);
				tvEndDate.setText(endTime);
				// The description is rendered as HTML against a base URL in external storage, so
				// relative file references in it resolve against that directory.
				wvContent.loadDataWithBaseURL("file://"
								+ Environment.getExternalStorageDirectory()
								.getAbsolutePath(), rule,
								"text/html", "utf-8", null);
			}
		}
	};


	private LoginServiceConnection loginServiceConn;
	private LoginService.LoginServiceBinder loginServiceBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_most_beautiful_library_about);
		imageCache = ImageCache.getInstance();
		findViews();
		setListeners();

		getAboutInfo();

		// Bound with flags 0, so the binding does not start the service. loginServiceBinder stays
		// null until the service is running and onServiceConnected fires.
		loginServiceConn = new LoginServiceConnection();
		bindService(new Intent(this, LoginService.class), loginServiceConn, 0);
	}

	private void getAboutInfo() {

		aboutInfo = new HashMap<String, StringBuffer>();
		Thread aboutThread = new Thread() {
			@Override
			public void run() {
				int result = JsonParser.getBestLibrariesAboutnfo(
						WebInterfaces.BESTLIBS_ACTIVITY_DESCRIBE, aboutInfo);
				// A result other than 0 or 1 posts nothing, and the progress bar stays visible.
				if (result == 0) {
					handler.obtainMessage(DATA_FAIL).sendToTarget();
				} else if (result == 1) {
					handler.obtainMessage(DATA_OK).sendToTarget();
				}
			}
		};
		// With no network the thread is never started; the content is made invisible and the tip
		// shows the disconnected message.
		if (NetUtil.checkNetwork(this)) {
			llContent.setVisibility(View.GONE);
			tvTip.setVisibility(View.GONE);
			aboutThread.start();
		} else {
			llContent.setVisibility(View.INVISIBLE);
			pbWait.setVisibility(View.GONE);
			tvTip.setText(getString(R.string.message_network_disconnected));
		}

	}

	private void downloadCover() {
		String url = aboutInfo.get("image").toString();
		if (!StringUtil.isEmpty(url)) {
			// Downloads the image to a local path derived from the URL. When the task finishes,
			// the bitmap is read back from that path through the image cache and shown only if one
			// was loaded.
			final String imagePath = PathUtil.getImageLocalPath(url);
			WebImgDownlaodTask task = new WebImgDownlaodTask(this);
			task.setFromResource(true);
			task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
				@Override
				public void onPostExecute(Object obj) {
					Bitmap bitmap = imageCache.getLocalImgByPath(imagePath);
					if (bitmap != null) {
						ivActivity.setImageBitmap(bitmap);
					}
				}
			});
			task.execute(new String[]{url, imagePath});
		}
	}

	private void findViews() {
		llContent = (LinearLayout) view(R.id.aboutContent);
		
		tvTip = (TextView) view(R.id.tvTip);
		loadStateContainer = (FrameLayout) view(R.id.loadStateContainer);

		btnAction = (Button) view(R.id.btnAction);
		tvTitle = (TextView) view(R.id.tvTitle);
		ivDone = (ImageView) view(R.id.btnDone);
		
		tvEndDate = (TextView) view(R.id.tvEndDate);
		tvStartDate = (TextView) view(R.id.tvStartDate);
		tvRule = (TextView) view(R.id.tvRule);
		tvReward = (TextView) view(R.id.tvreward);
		wvContent = (WebView) view(R.id.wvContent);

		ivActivity = (ImageView) view(R.id.ivActivity);
		tvTip = (TextView) view(R.id.tvTip);
		pbWait = (ProgressBar) view(R.id.pbWait);
	}

	private void setListeners() {
		tvTitle.setText("活动详情");
		btnAction.setOnClickListener(this);
		ivDone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int actionId = v.getId();
		switch (actionId) {
		case R.id.btnDone:
			isAction = false;
			finish();
			break;
		case R.id.btnAction:
			 // Closes the screen only when the binder is connected and checkNeedLogin returns
			 // false; otherwise the click does not finish the activity.
			 if(loginServiceBinder != null &&
			 !loginServiceBinder.checkNeedLogin(this)) {
			 isAction = true;
			 finish();
			 }
			break;
		default:
			break;
		}
	}

	class LoginServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			loginServiceBinder = (LoginService.LoginServiceBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Always attaches the current isAction to the result intent before closing, then plays the
	 * slide-down animation.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("isAction", isAction);
		setResult(REQUSETCODE, intent);
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate.
		unbindService(loginServiceConn);
		super.onDestroy();
	}
}
