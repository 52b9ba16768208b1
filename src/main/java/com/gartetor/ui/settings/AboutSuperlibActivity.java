/*
 * Shows the about screen with a version label, contact rows for phone, email and a share screen,
 * and a check-update button when the config flag allows it. Pressing that button starts a worker
 * thread that fetches remote version data into shared Global fields. The thread posts start and
 * finish messages to updateVersionHandler, whose finish case runs updateVersion on the main
 * thread. updateVersion compares the fetched name with the installed one and either shows a toast
 * or opens a dialog offering download, cancel or ignore. A right fling or back closes the screen.
 */
package com.gartetor.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.elnoren.core.util.StringUtil;
import com.elnoren.other.document.Global;
import com.elnoren.other.util.ConstantModule;
import com.gartetor.ApplicationConfig;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.RssSharedData;
import com.gartetor.util.AnimationHelper;
import com.gartetor.util.JsonParser;
import com.gartetor.util.L;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;
import com.gartetor.weibo.WeiboShareActivity;
import com.superlib.R;

/**
 * 关于页面，包含联系方式和检测更新
 * 
 */
public class AboutSuperlibActivity extends DefaultActivity implements View.OnClickListener {
	private static final String TAG = AboutSuperlibActivity.class.getSimpleName();
 	/**
 	 * Message codes for updateVersionHandler. The worker sends START first, then FINISH after the
 	 * fetch call returns.
 	 */
 	private static final int UPDATE_VERSION_START = 0;
 	private static final int UPDATE_VERSION_FINISH = 1;
 	
	private Context context;
	private TextView tvVersion;
	
	/**
	 * True between onPause and onResume. While it is set, updateVersion gives no feedback, so a
	 * check that finishes in the background is dropped without a toast or dialog and is not
	 * replayed later.
	 */
	private boolean isPaused;
	/**
	 * Stops overlapping checks. It is set when the button is clicked and cleared only when the
	 * FINISH message is handled.
	 */
	private boolean isStarted = false;
		
	private GestureDetector gestureDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.setting_about);				
		
		injectView();		
		
		setGestureDetector();
	}

	private void injectView() {
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText("关于");

		View btnDone = findViewById(R.id.btnDone);
		btnDone.setVisibility(View.GONE);

		// Only when this flag is on does the button get shown, labelled and wired to onClick.
		if (ApplicationConfig.isUpdateVersion) {
			Button btnCheckVersion = (Button) findViewById(R.id.btnRight2);
			btnCheckVersion.setVisibility(View.VISIBLE);
			btnCheckVersion.setText("检测更新");
			btnCheckVersion.setOnClickListener(this);
		}
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		
		tvVersion = (TextView) findViewById(R.id.versionNum);
		// The label uses Global.localVerName, while the update comparison uses getLocalVersion
		// from the package manager.
		tvVersion.setText("版本" + Global.localVerName);

		View contactUsPhone = findViewById(R.id.contactUsPhone);
		contactUsPhone.setOnClickListener(this);			
		View contactUsEmail = findViewById(R.id.contactUsEmail);
		contactUsEmail.setOnClickListener(this);
		
		if(!ApplicationConfig.isVisibleContactUsEmail)
		{
			contactUsEmail.setVisibility(View.GONE);
		}
		// When the flag is off, the whole row is hidden and gets no click listener.
		if(ApplicationConfig.isVisibleContactUsWeibo)
		{
			View contactUsWeibo = findViewById(R.id.contactUsWeibo);
			contactUsWeibo.setOnClickListener(this);
			TextView tvWeibo = (TextView) findViewById(R.id.tvWeibo);
			tvWeibo.setText("@" + getString(R.string.contact_us_weibo));
		} else {
			findViewById(R.id.contactUsWeibo).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called on the main thread after the fetch. An empty Global.verName means the fetch did not
	 * fill it, because the worker blanks it first; this is reported as no network or no server
	 * response. Equal names, and a remote name that is not newer, both give the up-to-date toast.
	 */
	private void updateVersion() {
		if (!isPaused) {
			String localVer = getLocalVersion();
			if (StringUtil.isEmpty(Global.verName)) {
				ToastManager.showTextToast(context, "当前无网络或服务器无响应");
			}else {
				L.i(TAG, "version local:" + localVer + ", remote:" + Global.verName + ", ignore:" + RssSharedData.getIgnoreVersionName(context));
				if (Global.verName.equals(localVer)) {
					ToastManager.showTextToast(context, "已是最新版本");
				} else  if (isRemoteVerLargerThanLocal(localVer)) {
					showUpdateVersionDialog();
				} else {
					ToastManager.showTextToast(context, "已是最新版本");
				}
			}
		}
	}
	
	/**
	 * Builds the text from two string resources plus the remote name and release notes. Positive
	 * opens Global.downloadUrl with a VIEW intent, negative only dismisses, and neutral stores the
	 * remote name as the ignored version before dismissing.
	 */
	private void showUpdateVersionDialog() {
		String str = this.getString(R.string.update_tip1)
				+ Global.verName + "\n\n" + getString(R.string.update_tip2)
				+ "\n" + Global.updateInfo;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.update_title))
				.setMessage(str)
				.setPositiveButton(getString(R.string.update_ok),
						new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				Intent updateIntent = new Intent();
				updateIntent.setAction("android.intent.action.VIEW");
				Uri downloadUrl = Uri.parse(Global.downloadUrl);
				updateIntent.setData(downloadUrl);
				startActivity(updateIntent);
			}
		}).setNegativeButton(getString(R.string.update_cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		}).setNeutralButton(getString(R.string.update_ignore),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				// 忽略版本号
				RssSharedData.saveIgnoreVersionName(AboutSuperlibActivity.this ,Global.verName);
				dialog.dismiss();
			}
		});
		alert.create().show();
	}
	
	/**
	 * Compares dotted names part by part as integers and stops at the first part that differs. For
	 * example, remote 2.10.0 against local 2.9.5 finds 10 > 9 at index 1 and returns true. Each
	 * part must parse as an int, otherwise parseInt throws NumberFormatException.
	 */
	private boolean isRemoteVerLargerThanLocal(String localVer) {
		boolean update = false;
		String[] localNums = localVer.split("\\.");
		String[] remoteServiceNums = Global.verName.split("\\.");
		// Stays -1 only when every compared part is equal.
		int index = -1;
		for (int i = 0, length = Math.min(remoteServiceNums.length, localNums.length); i < length; i++) {
			if (Integer.parseInt(remoteServiceNums[i]) > Integer.parseInt(localNums[i])) {
				index = i;
				update = true;
				break;
			} else {
				if (Integer.parseInt(remoteServiceNums[i]) < Integer.parseInt(localNums[i])) {
					index = i;
					update = false;
					break;
				}
			}
		}
		// All shared parts match, so the remote name wins only if it has more parts. Remote 2.1.1
		// against local 2.1 gives true, and remote 2.1 against local 2.1.1 gives false.
		if (index == -1) {
			if (remoteServiceNums.length > localNums.length) {
				update = true;
			} else {
				update = false;
			}
		}
		return update;
	}

	/**
	 * Reads versionName from the package manager and keeps the text before the first space, so
	 * "3.2 beta" becomes "3.2". Returns the empty string if the package lookup throws.
	 */
	private String getLocalVersion() {
		String verName = "";
		try {
			verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			verName = verName.split(" ")[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verName;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
	}

	/**
	 * isStarted is set and cleared only on the main thread, set before the worker starts and cleared
	 * through the handler message, never by the worker itself. The worker clears the shared version
	 * fields before fetching, so values
	 * left over from an earlier check are not compared.
	 */
	private void startCheckVersionThread() {
		if (!isStarted) {
			isStarted = true;
			new Thread() {			
				@Override
				public void run() {
					updateVersionHandler.obtainMessage(UPDATE_VERSION_START).sendToTarget();				
					Global.updateInfo = "";
					Global.verName = "";				
					// Blocking fetch from the update URL formatted with the package name. It runs
					// off the main thread, and updateVersion later reads Global.verName,
					// updateInfo and downloadUrl.
					JsonParser.getUpdateVersion(String.format(WebInterfaces.UPDATE_VERSION_URL, ConstantModule.packageName));		
					updateVersionHandler.obtainMessage(UPDATE_VERSION_FINISH).sendToTarget();
				}
			}.start();
		} else {
			// A second click while a check is still running only shows a wait toast.
			ToastManager.showTextToast(context, "正在获取新版本信息，请稍候");
		}
	}

	/**
	 * Created during construction on the main thread, so it uses the main looper and both cases
	 * run there.
	 */
	private Handler updateVersionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_VERSION_START:
				isStarted = true;
				break;
			case UPDATE_VERSION_FINISH:
				// Cleared before updateVersion, so a new check can start even if the result is
				// suppressed while paused.
				isStarted = false;
				updateVersion();
				break;
			default:
				break;
			}
		}
	};
	
	private void setGestureDetector() {
		gestureDetector = new GestureDetector(this, new MyGestureListener(this) {
			
			@Override
			public void onFling2RightDetected() {
				AnimationHelper.finishWithAnimation(AboutSuperlibActivity.this);
			}
		});
	}
	
	/**
	 * Every touch goes to the gesture detector first, so a right fling is seen even over child
	 * views that consume the event. The event is then dispatched as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// If the call-number string is empty, the display number is dialed instead. ACTION_CALL
		// needs call permission; any exception from it, such as a SecurityException when the
		// permission is denied, reaches the catch and shows the permission-denied toast.
		if (id == R.id.contactUsPhone) {
			try {
				String phoneCall = getString(R.string.contact_us_phone_call);
				if (StringUtil.isEmpty(phoneCall)) {
					phoneCall = getString(R.string.contact_us_phone);
				}
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"	+ phoneCall));
				startActivity(intent);
				StatWrapper.onCallUs(this);
			} catch (Exception e) {
				e.printStackTrace();
				ToastManager.showTextToast(context, R.string.message_phone_permission_denied);
			}
		} else if (id == R.id.contactUsEmail) {
			Intent intent = new Intent(Intent.ACTION_SEND); 
			intent.setType("text/plain"); 
			// The address is trimmed before it goes into EXTRA_EMAIL, and a chooser lets the user
			// pick the mail app.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.contact_us_email).trim() });
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email)));    
			
			StatWrapper.onEmailUs(this);
		} else if (id == R.id.contactUsWeibo) {
			// Opens the share activity prefilled with an @-mention, the account name and the
			// download URL.
			Intent intent = new Intent(context,WeiboShareActivity.class);
			intent.putExtra("content",	"@" + getString(R.string.contact_us_weibo_detail));
			intent.putExtra("name", getString(R.string.contact_us_weibo));
			intent.putExtra("url", WebInterfaces.SUPERLIB_DOWNLOAD_URL);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);

			StatWrapper.onAtUs(this);
		} else if (id == R.id.btnRight2) {
			startCheckVersionThread();
			StatWrapper.onCheckUpdate(context);
		} else if (id == R.id.btnBack) {
			this.onBackPressed();
		}
	}

}
