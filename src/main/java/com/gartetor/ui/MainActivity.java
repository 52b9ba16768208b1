/*
 * Runs the main screen: a sliding menu whose rows either open other activities or, for the library
 * row, show a fragment in the content frame. onCreate wires the menu adapter to the content frame
 * and sliding view, adds the rows, shows the subscription fragment, registers an email-change
 * receiver and binds push messaging. Rows that need a signed-in user go through pleaseLoginFirst;
 * when no one is signed in, the wanted launch is held in tempIntent and started by
 * onActivityResult once login returns RESULT_OK. isPaused, set in onPause and cleared in onResume,
 * decides whether the receiver refreshes the header at once.
 */
package com.gartetor.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.push.PushMessageManager;
import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.ApplicationConfig;
import com.gartetor.BaseRoboApplication;
import com.gartetor.logic.PushProxy;
import com.gartetor.myinterface.OnBackPressedInterface;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.school.SchoolDistrictActivity;
import com.gartetor.ui.settings.LoginInfoActivity;
import com.gartetor.ui.settings.RssDownloadActivity;
import com.gartetor.ui.settings.RssFavoriteActivity;
import com.gartetor.ui.settings.ScannedRecordsActivity;
import com.gartetor.ui.settings.SettingsActivity;
import com.gartetor.util.DisplayUtil;
import com.gartetor.util.L;
import com.gartetor.util.StatWrapper;
import com.gartetor.weibo.WeiboManagerActivity;
import com.gartetor.widget.SlidingMenuView;
import com.superlib.R;

public class MainActivity extends DefaultFragmentActivity implements AdapterView.OnItemClickListener, SubscriptionFragment.OnShowSlidingMenuBarListener {


	protected static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * These tags are both the row labels and the keys: onItemClick dispatches on them with equals,
	 * and getItemPositionByTag finds the subscription row by TAG_SUBSCRIPTION.
	 */
	public static final String TAG_SUBSCRIPTION = "我的图书馆";
    public static final String TAG_FAVORITE = "我的收藏";

	public static final String TAG_SCANN_HISTORY = "扫描历史";
	public static final String TAG_BORROW = "借阅信息";
	public static final String TAG_BIND_ACCOUNT = "账户绑定";
	public static final String TAG_RSS_DOWNLOAD = "离线下载";
	public static final String TAG_SETTING = "设置";
	public static final String TAG_TEST = "我的TEST";
	
    public static final int LOGIN_REQUEST_CODE = 992;
    public static final int CAPTURE_REQUEST_CODE = 991;
    /**
     * Request code for the borrowing loader; onActivityResult maps its result code 1 to the web
     * viewer and 2 to the personal center.
     */
    private static final int LOADING_BORROWING_INFORMATION = 0x1f4;
	private FrameLayout mContent;
	/**
	 * Launch held back until login succeeds; set only in onItemClick when pleaseLoginFirst returns
	 * false, and cleared after any login result or once it is started.
	 */
	private ActivityIntent tempIntent;
	/**
	 * True between onPause and onResume; the email receiver skips its refresh while it is set.
	 */
	private boolean isPaused;
    protected SlidingMenuView slidingMenuView;
    ListView mListView;
	protected LeftMenuListAdapter mMenuListAdapter;
	private TextView tvUserEmail;
	private TextView tvUserAccount;
	private PushMessageManager pushMessageManager;

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_gartetor);
		L.i(TAG, "width px:" + DisplayUtil.getScreenWidthInPx(this) +", height px:"+ DisplayUtil.getScreenHeightInPx(this));
		L.i(TAG, "width dp:" + DisplayUtil.getScreenWidthInDp(this) +", height dp:"+ DisplayUtil.getScreenHeightInDp(this));
		
		
		slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		
		mListView = (ListView) findViewById(R.id.bottom_sliding_tab);
		// Must run before onResume, because setUserInfo writes to the two header text views found
		// here.
		initHeaderView();
		mContent = (FrameLayout) findViewById(R.id.sliding_body);
		mMenuListAdapter = new LeftMenuListAdapter(this, mContent, mListView, getSupportFragmentManager());
		mMenuListAdapter.setSlidingMenuView(slidingMenuView);
		
		// Rows are added before the click listener and before showSubscriptionFragment, which
		// looks the subscription row up by tag and only logs an error if it is missing.
		initListData();
		mListView.setOnItemClickListener(this);
		
		showSubscriptionFragment();

		// An ISBN brought by a goethe:// link is looked up as a scanned one is.
		String captureIsbn = getIntent().getStringExtra("CaptureIsbn");
		if (captureIsbn != null) {
			startActivity(new Intent(this, CaptureISBNLoading.class).putExtra("CaptureIsbn", captureIsbn));
		}

		// Registered here and unregistered in onDestroy; the two calls must stay paired on the
		// same receiver instance.
		brEmailModifySuccess = new EmailModifySuccessBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(EMAIL_MODIFY_SUCCESS);
		registerReceiver(brEmailModifySuccess, filter);

		// Push messages are handed to a PushProxy listener before binding, so the listener is in
		// place for the first message.
		pushMessageManager = PushMessageManager.getIntstance();
		pushMessageManager.setPushActionListener(new PushProxy());
		pushMessageManager.bind(this);
	}
	
	
	@Override
	protected void onPause() {
        isPaused = true;
		super.onPause();
	}


	/**
	 * Only the subscription row carries a fragment class; the other rows have none and are handled
	 * by onItemClick starting activities. Subclasses can change that fragment through
	 * getSubscriptionFragmentClass.
	 */
	protected void initListData() {
		mMenuListAdapter.addTab(TAG_FAVORITE, null, null);
		mMenuListAdapter.addTab(TAG_SCANN_HISTORY, null, null);
		mMenuListAdapter.addTab(TAG_BORROW, null, null);
		mMenuListAdapter.addTab(TAG_BIND_ACCOUNT, null, null);
		mMenuListAdapter.addTab(TAG_RSS_DOWNLOAD, null, null);
		mMenuListAdapter.addTab(TAG_SETTING, null, null);
		mMenuListAdapter.addTab(TAG_SUBSCRIPTION, getSubscriptionFragmentClass(), null);
	}

    protected Class<? extends Fragment> getSubscriptionFragmentClass() {
        return SubscriptionFragment.class;
    }

    private void initHeaderView() {
		View header=findViewById(R.id.header);
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				headerViewOnClicked();
			}
		});
		tvUserEmail = (TextView) header.findViewById(R.id.userEmail);
		tvUserAccount=(TextView) header.findViewById(R.id.userAccount);
		
	}
	
	/**
	 * When signed in, shows the stored name, falling back to the username if the name is empty,
	 * plus the stored email; otherwise shows the unlogin string and an empty email.
	 */
	private void setUserInfo() {
		int mode = SaveLoginInfo.getMode(this);
		String userAccount;
		String userEmail;
		if (mode != SaveLoginInfo.UNLOGIN) {
			userAccount = SaveLoginInfo.getName(this);
			if (TextUtils.isEmpty(userAccount)) {
				userAccount = SaveLoginInfo.getUsername(this);
			}
			userEmail = SaveLoginInfo.getEmail(this);
		} else {
			userAccount = getString(R.string.unlogin);
			userEmail = "";
		}
		tvUserAccount.setText(userAccount);
		tvUserEmail.setText(userEmail);
	}
	
	private void showSubscriptionFragment() {
		int subscriptionPosition = mMenuListAdapter.getItemPositionByTag(TAG_SUBSCRIPTION);
		if (subscriptionPosition >= 0) {
			mMenuListAdapter.showContentFragment(subscriptionPosition);
		} else {
			L.e(TAG, "error!! no main fragment to show call janedoe!");
		}
	}
	
	@Override
	public void onBackPressed() {
        // Back first closes the menu by snapping one screen on. On the default screen, a fragment
        // implementing OnBackPressedInterface is asked first and the exit dialog appears only if
        // it returns false; other fragments get the default back handling.
        if (!slidingMenuView.isDefaultScreenShowing()) {
			slidingMenuView.snapToScreen(slidingMenuView.getCurrentScreen() + 1);
		} else {
			// find if the fragment has an override onBackPressed
			if (mMenuListAdapter.getCurrentPrimaryItem() instanceof OnBackPressedInterface) {
				if (!((OnBackPressedInterface) mMenuListAdapter.getCurrentPrimaryItem()).onBackPressed()) {
					sureToExit();
				}
			} else {
				super.onBackPressed();
			}
		}
	}
	
	public void sureToExit(){
		// Confirming exits the application, finishes this activity and cancels the notification;
		// the negative button only closes the dialog.
		AlertDialog dialog=new AlertDialog.Builder(this).setTitle(R.string.notice)
				.setMessage(R.string.sure_to_exit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((BaseRoboApplication) getApplication()).exit();
			    		finish();
			    		clearNotification();
			    		overridePendingTransition(R.anim.hold, R.anim.alpha_out);
					}
				}).setNegativeButton(R.string.no, null).create();
		dialog.show();
	}
	
	private void clearNotification(){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the resource id R.drawable.video_view_play, so this cancels only
		// a notification posted under that same id.
		notificationManager.cancel(R.drawable.video_view_play);
	}
	
	private EmailModifySuccessBroadcastReceiver brEmailModifySuccess;
	public static final String EMAIL_MODIFY_SUCCESS = "email_modify_success";
	private class EmailModifySuccessBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// while paused, onResume() refreshes the user information later
			if (!isPaused) {
				setUserInfo();
			}
			
		}
		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(brEmailModifySuccess);
	}


	/**
	 * isPaused is cleared before the refresh, so later broadcasts update the header directly; this
	 * call also picks up any email change missed while paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isPaused=false;
		setUserInfo();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dispatches on the tapped row's tag. Scan history and borrowing need a login: when
		// pleaseLoginFirst returns false, the intent and its animations are stored in tempIntent
		// instead of being started.
		String itemTag = (String) mMenuListAdapter.getItem(position);
		if (itemTag.equals(TAG_FAVORITE)) {
            Intent intent = new Intent(this, RssFavoriteActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
            StatWrapper.onOpenRssFavorite(this);
        } else if (itemTag.equals(TAG_SCANN_HISTORY)) {
			Intent intent = new Intent(this, ScannedRecordsActivity.class);
			StatWrapper.onOpenScanHistory(this);
			if(!pleaseLoginFirst()){
				tempIntent = new ActivityIntent(intent, R.anim.slide_in_bottom, R.anim.hold);
			}else{
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			}
		} else if (itemTag.equals(TAG_BORROW)) {
			Intent intent = new Intent(this, BorrowingInformationLoading.class);
			StatWrapper.onOpenBorrowInfo(this);
			if(!pleaseLoginFirst()){
				tempIntent = new ActivityIntent(intent, R.anim.alpha_in, R.anim.hold);
				// Stored so the deferred launch also goes through startActivityForResult and its
				// result still reaches onActivityResult.
				tempIntent.setRequestCode(LOADING_BORROWING_INFORMATION);
			}else{
				startActivityForResult(intent, LOADING_BORROWING_INFORMATION);
				overridePendingTransition(R.anim.alpha_in, R.anim.hold);
			}
		} else if (itemTag.equals(TAG_BIND_ACCOUNT)) {
			Intent intent = new Intent(this, WeiboManagerActivity.class);
			intent.putExtra("from", "MainActivity");
			startActivity(intent);	
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			StatWrapper.onOpenBindAccount(this);
		} else if (itemTag.equals(TAG_RSS_DOWNLOAD)) {
			Intent downLoad = new Intent(this, RssDownloadActivity.class);
			startActivity(downLoad);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		} else if (itemTag.equals(TAG_SETTING)) {
			Intent downLoad = new Intent(this, SettingsActivity.class);
			startActivity(downLoad);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		} else if (itemTag.equals(TAG_SUBSCRIPTION)) {
			showSubscriptionFragment();
		}
	}

	private void headerViewOnClicked(){
		// Signed-in users get the login info screen; otherwise the configured SelectSchoolOrLogin
		// action is used if set, else the school district screen.
		if (SaveLoginInfo.getMode(this) != SaveLoginInfo.UNLOGIN) {
			startActivity(new Intent(MainActivity.this, LoginInfoActivity.class));
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		}else{
			Intent intent = new Intent();
			if(ApplicationConfig.SelectSchoolOrLogin!=null){
				intent.setAction(ApplicationConfig.SelectSchoolOrLogin);
			}else{
				intent.setClass(MainActivity.this,SchoolDistrictActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		}
	}
	
	/**
	 * @return boolean:is login or not
	 */
	public boolean pleaseLoginFirst() {
		// Returns at once while the dialog is still open, so callers must defer their action
		// rather than wait. With no configured action, a school id of -1 leads to choosing a
		// school first, any other id straight to LoginActivity.
		if(SaveLoginInfo.getMode(this)==SaveLoginInfo.UNLOGIN){
			AlertDialog dialog=new AlertDialog.Builder(this).setTitle(R.string.please_login)
					.setMessage(R.string.please_login_msg)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent=new Intent();
							if(ApplicationConfig.SelectSchoolOrLogin!=null){
								intent.setAction(ApplicationConfig.SelectSchoolOrLogin);
							}else{
								if (SaveLoginInfo.getSchoolId(MainActivity.this) == -1) {
									intent.setClass(MainActivity.this, SchoolDistrictActivity.class);
								} else {
									intent.setClass(MainActivity.this, LoginActivity.class);
								}
							}
							// Started for result with LOGIN_REQUEST_CODE so onActivityResult can
							// run the held tempIntent after login.
							startActivityForResult(intent, LOGIN_REQUEST_CODE);
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
						}
					}).setNegativeButton(R.string.no, null).create();
			dialog.show();
			return false;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Borrowing results: 1 passes url and title to the web viewer, 2 passes the pcInfo list to
		// the personal center, and other codes open nothing. Every path that does not return early
		// also passes the result to the fragment currently shown.
		if (requestCode == LOADING_BORROWING_INFORMATION) {
			if (resultCode == 1) {
				Intent intent = new Intent(this, BorrowingInformationWebViewer.class);
				intent.putExtra("url", data.getStringExtra("url"));
				intent.putExtra("title", data.getStringExtra("title"));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			} else if (resultCode == 2) {
				Intent intent = new Intent(this, PersonalCenter.class);
				intent.putExtra("pcInfo", data.getParcelableArrayListExtra("pcInfo"));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			}
		} else if (requestCode == LOGIN_REQUEST_CODE) {
			// Example: tap borrowing while signed out, sign in with RESULT_OK, and the held
			// borrowing launch starts and the method returns; a cancelled login drops the held
			// launch.
			if (tempIntent != null && resultCode == RESULT_OK) {
				startActivity(tempIntent);
				tempIntent = null;
				return;
			}
			tempIntent = null;
		} 
		mMenuListAdapter.getCurrentPrimaryItem().onActivityResult(requestCode,resultCode, data);
	}
	
	@Override
	public void onShowSlidingMenuBar() {
        // Screen 0 of the sliding view is the menu.
        slidingMenuView.snapToScreen(0);
	}

	@Override
	public void setKeepPrimaryScreen(boolean isNeedKeep) {
		// Keeping the primary screen locks the view and stops it intercepting touches; releasing
		// restores interception before unlocking.
		if (isNeedKeep) {
            slidingMenuView.lock();
            slidingMenuView.setNeedIntercept(false);
		} else {
            slidingMenuView.setNeedIntercept(true);
            slidingMenuView.unlock();
		}
	}
	
   @Override
   protected void onStart() {
       super.onStart();
       PushManager.activityStarted(this);
   }

   @Override
   protected void onStop() {
       super.onStop();
       PushManager.activityStoped(this);
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
   	// The Menu key toggles the menu: it closes the menu if open, otherwise opens it, and the key
   	// is consumed either way.
   	if(keyCode == KeyEvent.KEYCODE_MENU){
   		if (!slidingMenuView.isDefaultScreenShowing()) {
   			slidingMenuView.snapToScreen(slidingMenuView.getCurrentScreen() + 1);
   		} else {
   			onShowSlidingMenuBar();
   		}
   		return true;
   	}else{
   		return super.onKeyDown(keyCode, event);
   	}
   }
   
	private void startActivity(ActivityIntent activityIntent){
		// A request code above Integer.MIN_VALUE means the launch was set up for a result;
		// otherwise it is a plain start. The stored animations are applied and the held intent is
		// cleared in both cases.
		if(activityIntent.getRequestCode()>Integer.MIN_VALUE){
			startActivityForResult(activityIntent.getIntent(), activityIntent.getRequestCode());
		}else{
			startActivity(activityIntent.getIntent());
		}
		overridePendingTransition(activityIntent.getEnterAnim(), activityIntent.getExitAnim());
		tempIntent=null;
	}
}
