/*
 * A bound service that decides whether a caller must log in and, for a user stored as logged in
 * offline, re-authenticates in the background through LoginHelper. onCreate builds the binder and
 * registers a connectivity receiver. Clients call LoginServiceBinder.checkNeedLogin, which shows a
 * login prompt, starts or reports a background login, or returns false. The receiver reacts to
 * network changes by starting that same background login or by switching the stored mode in
 * SaveLoginInfo. The flags isTryLogin and isLoginError are shared between checkNeedLogin,
 * loginBackground and the LoginHelper callbacks in loginStateListenerManager.
 */
package com.gartetor.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;

import com.gartetor.ApplicationConfig;
import com.gartetor.R;
import com.gartetor.document.NamedInfo;
import com.gartetor.school.dao.SqliteAreaDao;
import com.gartetor.school.dao.SqliteSchoolsDao;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.school.document.SchoolInfo;
import com.gartetor.ui.LoginActivity;
import com.gartetor.util.NetUtil;
import com.gartetor.util.ToastManager;

import java.util.List;

public class LoginService extends Service {
	public static final String ACTION = LoginService.class.getName();

	private Context mContext;
	private SqliteSchoolsDao schoolsDao;
	private SqliteAreaDao areaDao;

	private LoginHelper lgHelper;
	private LoginServiceBinder binder;

	private ConnectionChangeReceiver mNetwrokReceiver;

	/**
	 * Set when a background attempt fails: the stored school or area is missing, LoginHelper
	 * reports an error, or the complete-info dialog is dismissed mid-attempt. The next
	 * checkNeedLogin in offline mode clears it and retries with a "relogging" toast.
	 */
	protected boolean isLoginError;
	/**
	 * True while a background login is running, so no second attempt can start. loginFinish,
	 * loginError, a dismissed complete-info dialog and a stored school or area that cannot be
	 * found clear it.
	 */
	private boolean isTryLogin;

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder instance, created once in onCreate.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this;
		// areaDao is not created here; loginBackground creates it the first time an attempt runs.
		schoolsDao = SqliteSchoolsDao.getInstance(mContext.getApplicationContext());
		binder = new LoginServiceBinder();

		// Paired with the unregister call in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerNetworkReceiver();
	}

	@Override
	public void onDestroy() {
		unRegisterNetworkReceiver();

		super.onDestroy();
	}

	/**
	 * 在离线登录状态下，于后台重新进行用户身份验证
	 */
	private void loginBackground() {

		// Without a network nothing changes: isTryLogin stays false, so a later call can try
		// again.
		if (!NetUtil.checkNetwork(mContext)) {
			ToastManager.showNoNetWorkMessage(mContext);
			return;
		}

		if (!isTryLogin && SaveLoginInfo.getMode(mContext) == SaveLoginInfo.LOGIN_OFFLINE) {
			isTryLogin = true;
			if (lgHelper == null) {
				lgHelper = LoginHelper.getInstance();
				// Registered only once, because lgHelper stays non-null after the first attempt.
				lgHelper.addLoginStateListener(loginStateListenerManager);
			}
			if (areaDao == null) {
				areaDao = SqliteAreaDao.getInstance(mContext.getApplicationContext());
			}

			// Both the school for the stored id and that school's area must be found before a
			// login can start.
			SchoolInfo schoolInfo = schoolsDao.get(SaveLoginInfo.getSchoolId(mContext));
			if (schoolInfo != null) {
				AreaInfo areaInfo = areaDao.get(schoolInfo.getAreaId());
				if (areaInfo != null) {
					// isTryLogin stays true from here until loginFinish, loginError or a dialog
					// dismissal clears it.
					lgHelper.startLogin(SaveLoginInfo.getUsername(mContext), SaveLoginInfo.getPassword(mContext), schoolInfo, areaInfo, mContext);
					return;
				}
			}

			// While the school list is downloading, the same lookup runs again when it finishes.
			// If no download is running, the attempt ends as failed.
			UpdateSchoolManager updateSchoolManager = UpdateSchoolManager.getInstance(mContext);
			if (updateSchoolManager.isLoadingOnline()) {
				updateSchoolManager.setListener(new UpdateSchoolManager.UpdateSchoolListener() {
					@Override
					public void onUpdateComplete(List<NamedInfo> schools) {
						SchoolInfo schoolInfo = schoolsDao.get(SaveLoginInfo.getSchoolId(mContext));
						if (schoolInfo != null) {
							AreaInfo areaInfo = areaDao.get(schoolInfo.getAreaId());
							if (areaInfo != null) {
								lgHelper.startLogin(SaveLoginInfo.getUsername(mContext), SaveLoginInfo.getPassword(mContext), schoolInfo, areaInfo, mContext);
								return;
							}
						}
						// Same failed state as when no download is running, so checkNeedLogin will
						// retry on its next call.
						isTryLogin = false;
						isLoginError = true;
					}
				});
			} else {
				isTryLogin = false;
				isLoginError = true;
			}
		}
	}

	private void registerNetworkReceiver() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		mNetwrokReceiver = new ConnectionChangeReceiver();
		mContext.registerReceiver(mNetwrokReceiver, mFilter);
	}

	private void unRegisterNetworkReceiver() {
		mContext.unregisterReceiver(mNetwrokReceiver);
	}

	private class ConnectionChangeReceiver extends BroadcastReceiver {
		private final String TAG = ConnectionChangeReceiver.class.getSimpleName();

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A null NetworkInfo, meaning the device lacks that network type, counts as not
			// connected.
			if ((mobNetworkInfo != null && mobNetworkInfo.isConnected()) ||
					(wifiNetworkInfo != null && wifiNetworkInfo.isConnected())) {
				if (SaveLoginInfo.getMode(context) == SaveLoginInfo.LOGIN_OFFLINE) {
					Log.i(TAG, "net work is connected, relogin");
					loginBackground();
				} else if (SaveLoginInfo.getMode(context) == SaveLoginInfo.LOGIN_OFFLINE_HASCOOKIE) {
					// Switches straight to online without a new login, relying on the cookie that
					// was kept.
					SaveLoginInfo.saveMode(context, SaveLoginInfo.LOGIN_ONLINE);
				}
			} else {
				// Both NetworkInfo objects must be non-null, so if either network type is absent
				// the mode stays ONLINE even when the other one drops.
				if (mobNetworkInfo != null && !mobNetworkInfo.isConnected() &&
						wifiNetworkInfo != null && !wifiNetworkInfo.isConnected() &&
						SaveLoginInfo.getMode(context) == SaveLoginInfo.LOGIN_ONLINE &&
						isLocalHasCookie()) {
					// 网络断开，设置为局部登录
					Log.i(TAG, "net work is disconnected, set mode as off line");
					ToastManager.showTextToast(context, R.string.message_network_disconnected);
					SaveLoginInfo.saveMode(context, SaveLoginInfo.LOGIN_OFFLINE_HASCOOKIE);
				}
			}
		}

		private boolean isLocalHasCookie() {
			// Checks whether the WebView CookieManager holds any cookie at all, not a cookie for a
			// particular site.
			return CookieManager.getInstance().hasCookies();
		}
	}

	private LoginStateListenerManager loginStateListenerManager = new LoginStateListenerManager() {
		@Override
		public void loginStart(int schoolId) {
			super.loginStart(schoolId);
		}

		@Override
		public void loginFinish(int schoolId) {
			// Cleared before forwarding, so a listener that calls checkNeedLogin from this
			// callback sees no attempt running.
			isTryLogin = false;
			super.loginFinish(schoolId);
		}

		@Override
		public void loginError(int schoolId, String errorDetail) {
			ToastManager.showTextToast(mContext, "登录失败:" + errorDetail);
			isTryLogin = false;
			isLoginError = true;
			super.loginError(schoolId, errorDetail);
		}

		@Override
		public void onCompeleteInfoDialogDismiss(int schoolId) {
			// A dismissal while no attempt is running leaves both flags unchanged.
			if (isTryLogin) {
				isTryLogin = false;
				isLoginError = true;
			}
		}
	};

	public class LoginServiceBinder extends Binder {
		public boolean checkNeedLogin(final Context context) {
			// The shorter overloads default showMsg to true and requestCode to Integer.MIN_VALUE,
			// which means start the screen without expecting a result.
			return checkNeedLogin(context, true);
		}

		public boolean checkNeedLogin(final Context context, final int requestCode) {
			return checkNeedLogin(context, true, requestCode);
		}

		public boolean checkNeedLogin(final Context context, boolean showMsg) {
			return checkNeedLogin(context, showMsg, Integer.MIN_VALUE);
		}

		/**
		 * 登录检查
		 *
		 * @param context     上下文对象
		 * @param showMsg     是否显示消息
		 * @param requestCode 请求码
		 * @return true  需要登录（已提示登录或开始后台验证）
		 * false 已在线登录，无需登录
		 */
		public boolean checkNeedLogin(final Context context, boolean showMsg, final int requestCode) {
			// Example: in UNLOGIN mode this returns true right after showing the dialog; in
			// LOGIN_OFFLINE mode it returns true while an attempt runs; in LOGIN_ONLINE mode it
			// returns false.
			boolean needLogin = true;
			if (SaveLoginInfo.getMode(context) == SaveLoginInfo.UNLOGIN) {
				new AlertDialog.Builder(context)
						.setTitle(R.string.please_login)
						.setMessage(R.string.please_login_msg)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								// A configured action wins; otherwise a stored school id of -1
								// opens the district picker and any other id opens the login
								// screen.
								if (ApplicationConfig.SelectSchoolOrLogin != null) {
									intent.setAction(ApplicationConfig.SelectSchoolOrLogin);
								} else {
									if (SaveLoginInfo.getSchoolId(context) == -1) {
										intent.setClass(context, SchoolDistrictActivity.class);
									} else {
										intent.setClass(context, LoginActivity.class);
									}
								}
								// Only the exact Integer.MIN_VALUE sentinel skips
								// startActivityForResult; any other value, including other
								// negatives, is used as a request code. The context must be an
								// Activity for these casts.
								if (requestCode > Integer.MIN_VALUE) {
									((Activity) context).startActivityForResult(intent, requestCode);
								} else {
									((Activity) context).startActivity(intent);
								}
								((Activity) context).overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
							}
						})
						.setNegativeButton(R.string.no, null)
						.create().show();
			} else if (SaveLoginInfo.getMode(context) == SaveLoginInfo.LOGIN_OFFLINE) {
				if (isTryLogin) {
					if (showMsg) {
						ToastManager.showTextToast(context, R.string.message_logging);
					}
				} else {
					// Both branches start loginBackground; after a failure the only differences
					// are the toast and the reset of isLoginError.
					if (isLoginError) {
						if (showMsg) {
							ToastManager.showTextToast(context, R.string.message_relogging);
						}
						isLoginError = false;
						loginBackground();
					} else {
						loginBackground();
					}
				}
			} else {
				// Any other mode, including LOGIN_ONLINE, LOGIN_OFFLINE_HASCOOKIE and the -1 that
				// getMode returns when nothing was stored, needs no login.
				needLogin = false;
			}
			return needLogin;
		}

		public void addLogoinStateListener(LoginStateListener loginStateListener) {
			// Listeners join the same manager that LoginHelper reports to once a background login
			// has been started.
			loginStateListenerManager.addListener(loginStateListener);
		}

		public void removeLoginStateListener(LoginStateListener loginStateListener) {
			loginStateListenerManager.removeListener(loginStateListener);
		}
	}
}
