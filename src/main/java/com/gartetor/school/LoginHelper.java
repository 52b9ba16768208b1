/*
 * Runs the library-card login and its follow-ups from one shared instance. Worker threads call the
 * server and post results to a handler, which forwards them to registered login-state listeners on
 * the handler's thread. startLogin stores school, area and credentials in fields that the login,
 * completion and bound-app threads read later, so a login must start before those run. When
 * details are missing, the handler opens a phone/email form, whose submission sends a completion
 * request and, on success, logs in again.
 */
package com.gartetor.school;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.elnoren.core.util.StringUtil;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteRssActionHistoryDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.LoginResultInfo;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.document.WebAppInfo;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.school.document.SchoolInfo;
import com.gartetor.util.JsonParser;
import com.gartetor.util.L;
import com.gartetor.util.NetUtil;
import com.gartetor.util.ProductConfig;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for the completion form's dismissal so that listeners learn it closed, whether or not it
 * was submitted.
 */
public class LoginHelper implements DialogInterface.OnDismissListener {

	private final String TAG = LoginHelper.class.getSimpleName();
	private LoginHandler handler;
	/**
	 * These four are set by startLogin and read by the login, completion and bound-app threads;
	 * they hold the last started login's values.
	 */
	private int schoolId;
	private int areaId;
	private String username;
	private String password;
	/**
	 * Only one login thread runs at a time; startLogin checks whether this one is alive.
	 */
	private Thread loginThread;
	private Dialog dg;
	/**
	 * The latest bound-app fetch; a newer request for a different school or user marks it
	 * canceled.
	 */
	private GetWebAppThread getWebAppThread;
	private LoginStateListenerManager stateListenerManager;
	
	private LoginHelper() {
		stateListenerManager = new LoginStateListenerManager();
		// The no-argument Handler constructor binds to the Looper of the thread that first calls
		// getInstance, so that thread needs a Looper.
		handler = new LoginHandler();
	}
	
	private static LoginHelper instance;
	
	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized LoginHelper getInstance() {
		if (instance == null) {
			instance = new LoginHelper();
		}
		return instance;
	}
	
	public void addLoginStateListener(LoginStateListener listener) {
		stateListenerManager.addListener(listener);
	}
	
	public void removeLoginStateListener(LoginStateListener listener) {
		stateListenerManager.removeListener(listener);
	}
	
	
	public void startLogin(String customUserName, String customUserPw,
			SchoolInfo schoolInfo,AreaInfo mAreaInfo, Context context) {
		// A missing area or school only shows a toast, and no thread starts.
		if (mAreaInfo == null || schoolInfo == null) {
			ToastManager.showTextToast(context, "后台正在更新数据，请稍后再试");
		} else {
			// A call made while a login is still running is ignored entirely, including its
			// credentials.
			if (loginThread == null || !loginThread.isAlive()) {
				areaId = mAreaInfo.getId();
				schoolId = schoolInfo.getId();
				username = customUserName;
				password = customUserPw;
				// Reset before the thread starts so the URL templates the thread reads reflect
				// this area.
				WebInterfaces.resetInterfaces(mAreaInfo);
				
				L.i(TAG, "try logining");
				loginThread = new LoginThread(context);
				loginThread.start();
			}
		}
	}
	
	public void getWebAppString(int schoolId, String username, Context context) {
		// If a fetch for the same school and user is still running, that fetch is kept and nothing
		// new starts.
		if (getWebAppThread != null && getWebAppThread.isAlive()
				&& getWebAppThread.getSchoolId() == schoolId && getWebAppThread.getUsername().equals(username)) {
			
		} else {
			if (getWebAppThread != null) {
				// Cancellation is only a flag: the old thread still downloads, but it skips the
				// local update if it sees the flag before reconciling.
				getWebAppThread.setCanceled(true);
			}
			
			getWebAppThread = new GetWebAppThread(schoolId, username, context);
			getWebAppThread.start();
		}
		
		
	}
	
	/**
	 * Reconciles stored collections of types 0 and 10 for this school and owner with the server's
	 * app list, and reports whether anything changed. The list is consumed: matched apps are
	 * removed as they are found and the rest are cleared after insertion. Synchronized so two
	 * fetch threads cannot interleave their writes; username must be non-null.
	 */
	private synchronized boolean checkWebAppsChanged(int schoolId, String username, List<WebAppInfo> webapps, Context context) {
		boolean  changed = false;
		SqliteCollectionsDao collectionsDao = SqliteCollectionsDao.getInstance(context);
		List<RssCollectionsInfo> collections;
		boolean isGuest = false;
		// The guest account reads its collections through a separate query.
		if (username.equals("guest")) {
			isGuest = true;
			collections = collectionsDao.getGuestCollectionsByType(new int[]{0, 10}, schoolId);
		} else {
			collections = collectionsDao.getByTypeAndOwner(new int[]{0, 10}, schoolId, username);
		}
		
		for (int i = 0; i < collections.size(); i++) {
			RssCollectionsInfo collectionInfo = collections.get(i);
			boolean has = false;
			for (int j = 0; j < webapps.size(); j++) {
				WebAppInfo app = webapps.get(j);
				if (collectionInfo.getSiteId().equals(app.getId())) {
					has = true;
					// Rewrites a stored entry only when the server's app differs from it, keeping
					// the stored order and setting school and owner to this call's values.
					if (!app.equals(ClassBridge.RssCollectionsInfo2WebAppInfoForPhone(collectionInfo, context))) {
						RssCollectionsInfo cNew = ClassBridge.WebAppInfo2RssCollectionsInfoForPhone(app, context);
						cNew.setOrder(collectionInfo.getOrder());
						cNew.setSchoolId(schoolId);
						cNew.setOwner(username);
						collectionsDao.update(collectionInfo, cNew);
						changed = true;
					}
					// Removing the match leaves only unmatched apps in the list for the insert
					// pass below.
					webapps.remove(j);
					j--;
					break;
				}
			}
			if (!has) {
				// A stored entry with no server app counts as a change for normal users, but for
				// guests only when it is focused. It is deleted unless the action history holds a
				// matching action-1 record.
				if (!isGuest || collectionInfo.getFocus() == 1) {
					if (!checkInActionHistory(context, collectionInfo.getSiteId(), null, username, 1, 0)) {
						collectionsDao.delete(collectionInfo.getSiteId(), schoolId, username);
					}
					changed = true;
				}
			}
		}
		
		if (webapps.size() > 0) {
			changed = true;
			// New apps get orders counting up from minus the number of new apps, and only focused
			// ones take a number. With three new apps where the first and third are focused, those
			// two get -3 and -2. Apps that have an action-2 history record are skipped but still
			// count as a change.
			int order = - webapps.size();
			for (WebAppInfo webApp : webapps) {
				if (!checkInActionHistory(context, webApp.getId(), null, username, 2, 0)) {
					RssCollectionsInfo ci = ClassBridge.WebAppInfo2RssCollectionsInfoForPhone(webApp, context);
					ci.setOwner(username);
					ci.setSchoolId(schoolId);
					if (webApp.getFocus() == 1) {
						ci.setOrder(order++);
					}
					collectionsDao.insert(ci);
				}
			}
			webapps.clear();
		}
		
		return changed;
	}
	
	private boolean checkInActionHistory(Context context,
			String uuid, String dxid, String owner, int action, int actionType) {
		SqliteRssActionHistoryDao rssAcitonHistoryDao = SqliteRssActionHistoryDao.getInstance(context.getApplicationContext());
		return rssAcitonHistoryDao.exist(uuid, dxid, owner, action, actionType);
	}
	
	/**
	 * Builds the query tail appended to the login URL from the stored school and credentials. Each
	 * credential is encoded and inserted into the template, then the whole string is encoded
	 * again. A space in the username therefore becomes + and then %2B. Returns an empty string if
	 * encoding fails.
	 */
	protected String encodeLoginUrlParams() {
		String loginParamEncoded; 
		
		try {
			String usernameEncoded = URLEncoder.encode(username, "UTF-8");
			String passwordEncoded = URLEncoder.encode(password, "UTF-8");
			
			String loginParam = String.format(WebInterfaces.LOGIN_PARAM,
					schoolId, usernameEncoded, passwordEncoded);
			loginParam = URLEncoder.encode(loginParam, "UTF-8");
			loginParamEncoded = loginParam;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			loginParamEncoded = "";
		}
		return loginParamEncoded;
	}
	
	
	/**
	 * The form's callback fires on the button click, which is on the UI thread, so the network
	 * requests it triggers run on new threads.
	 */
	public void showInfocompleteDialog(final LoginResultInfo resultInfo,final Context context){

		Dialog dlg = DialogFactory.createCompleteUserInfoDialog(
				context, resultInfo,
				new DialogFactory.CallBack() {

					@Override
					public void execute(Object... params) {
						String phoneNum = (String) params[0];
						String email = (String) params[1];
						// When the reply already has a phone but no email containing @, only the
						// email is submitted. Otherwise the phone, the email and the reply's
						// registration code are all submitted.
						if (isJsEmailEmpty(resultInfo)) {
							new StartEmailcomplete(resultInfo.getAccountId(),
									email,context).start();
						} else {
							new Thread(new StartInfoComplete(
									resultInfo.getAccountId(), phoneNum, email,
									resultInfo.getRegCode(), context)).start();
						}
					}
				});
		// The factory already shows the dialog; this call adds the listener that notifies
		// login-state listeners of the dismissal.
		dlg.setOnDismissListener(this);
		dlg.show();
		
	}
	
	/**
	 * Only checks for a non-empty value containing @: a@b passes and ab fails.
	 */
	private boolean isEmailLegality(String email) {
		return !StringUtil.isEmpty(email) && email.contains("@");
	}
	
	private boolean isJsEmailEmpty(LoginResultInfo resultInfo) {
		return (resultInfo != null && resultInfo.getPhoneNumber() > 0 && !isEmailLegality(resultInfo.getEmail()));
	}
	
	/**
	 * Turns worker-thread messages into listener calls on the handler's thread. LOGIN_ERROR
	 * expects a String in obj, while LOGIN_OK and COMPLETE_INFO expect a MsgWithContext.
	 */
	class LoginHandler extends Handler {
		public final static int LOGIN_OK = 0;
		public final static int LOGIN_ERROR = 1;
		public final static int LOGIN_BEGIN = 3;
		public final static int WEB_APP_OK = 4;
		public final static int COMPLETE_INFO = 5;
		public final static int WEB_APP_ERROR = 6;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_BEGIN:
				L.i(TAG, "login LOGIN_BEGIN");
				stateListenerManager.loginStart(0);
				break;
			case LOGIN_OK:
				L.i(TAG, "login ok");
				stateListenerManager.loginFinish(0);
				// Saving the online mode needs a context, which the login thread sends alongside
				// the URL.
				MsgWithContext cmsg = (MsgWithContext)msg.obj;
				if (cmsg != null) {
					SaveLoginInfo.saveMode(cmsg.context, SaveLoginInfo.LOGIN_ONLINE);
				}
				break;
			
			case LOGIN_ERROR:
				L.i(TAG, "login error:" + msg.obj.toString());
				stateListenerManager.loginError(0, (String)msg.obj);
				break;

			case WEB_APP_OK:
				stateListenerManager.updateUI(0);
				break;
			// Opens the completion form with the login reply and the context the login thread
			// used.
			case COMPLETE_INFO:
				L.i(TAG, "login COMPLETE_INFO");
				if (msg.obj != null) {
					MsgWithContext cmsg1 = (MsgWithContext)msg.obj;
					showInfocompleteDialog((LoginResultInfo)cmsg1.getMsg(), cmsg1.getContext());
				}
				break;
				
			default:
				break;
			}
		}
	}
	/**
	 * 登录线程
	 */
	class LoginThread extends Thread {

		private Context mContext;

		public LoginThread(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			login();
		}

		/**
		 * Posts LOGIN_BEGIN, requests the login URL built from the stored school and credentials,
		 * then routes the reply. Result 1 with an email saves the profile, posts LOGIN_OK and
		 * returns true. Result 1 without an email posts COMPLETE_INFO and returns false. Result 2
		 * posts COMPLETE_INFO and returns true, and any other result posts LOGIN_ERROR and returns
		 * false.
		 */
		private boolean login() {
			handler.obtainMessage(LoginHandler.LOGIN_BEGIN).sendToTarget();
			String loginUrl = String.format(WebInterfaces.LOGIN_URL, 
					schoolId);
			loginUrl+=encodeLoginUrlParams();
			LoginResultInfo loginResult = JsonParser
					.getLoginResultInfo(loginUrl);
			L.i(TAG, "login result:"
					+ loginResult.getResult()+", phone"+loginResult.getPhoneNumber()+", email"+loginResult.getEmail());
			if (loginResult.getResult() == 1) {
				// A successful reply without an email saves nothing; the completion flow logs in
				// again once the details are accepted.
				if (StringUtil.isEmpty(loginResult.getEmail())) {
					MsgWithContext cmsg = new MsgWithContext(loginResult, mContext);
					handler.obtainMessage(LoginHandler.COMPLETE_INFO, cmsg)
							.sendToTarget();
					return false;
				}
				// Saves the typed credentials with the reply's profile and edit permissions before
				// posting LOGIN_OK, so listeners already see the stored profile.
				StatWrapper.onUserLogin(mContext);
				SaveLoginInfo.saveUserInfo(mContext, username, password, areaId,
						schoolId, loginResult.getPhoneNumber(),
						loginResult.getEmail());
				SaveLoginInfo.saveDepartment(mContext,
						loginResult.getDepartment());
				SaveLoginInfo.saveName(mContext, loginResult.getName());
				SaveLoginInfo.saveDepartmentEditable(mContext,
						loginResult.isDepartmentEditable());
				SaveLoginInfo.saveEmailEditable(mContext,
						loginResult.isEmailEditable());
				SaveLoginInfo.saveNameEditable(mContext,
						loginResult.isNameEditable());
				SaveLoginInfo.savePhoneEditable(mContext,
						loginResult.isPhoneEditable());
				MsgWithContext cmsg = new MsgWithContext(loginUrl, mContext);
				handler.obtainMessage(LoginHandler.LOGIN_OK, cmsg).sendToTarget();
			} else {
				if (loginResult.getResult() == 2) {
					MsgWithContext cmsg = new MsgWithContext(loginResult, mContext);
					handler.obtainMessage(LoginHandler.COMPLETE_INFO, cmsg)
							.sendToTarget();
				} else {
					// Codes 001 to 005 map to fixed messages. Other codes are shown as they are,
					// and an empty code is replaced by a generic network message.
					String retMsg;
					if (loginResult.getErrorCode().equals("001")) {
						retMsg = "借阅证号不能为空";
					} else if (loginResult.getErrorCode().equals("002")) {
						retMsg = "借阅证密码不能为空";
					} else if (loginResult.getErrorCode().equals("003")) {
						retMsg = "借阅证号不存在";
					} else if (loginResult.getErrorCode().equals("004")) {
						retMsg = "借阅证用户名或密码输入有误";
					} else if (loginResult.getErrorCode().equals("005")) {
						retMsg = "您的账号在审核中，请稍候再试！";
					} else {
						retMsg = loginResult.getErrorCode();
						if (retMsg == null || retMsg.equals("")) {
							retMsg = "未知网络异常";
						}
					}
					handler.obtainMessage(LoginHandler.LOGIN_ERROR, retMsg)
							.sendToTarget();
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Fetches the apps and accounts bound to one school and user and, unless canceled, applies the
	 * apps to the local collections. WEB_APP_OK is posted only when something changed.
	 */
	class GetWebAppThread extends Thread {

		private int schoolId;
		private String username;
		private Context mContext;
		private boolean canceled;
		public GetWebAppThread(int schoolId, String username, Context context) {
			this.schoolId = schoolId;
			this.username = username;
			mContext = context;
		}

		@Override
		public void run() {
			// Uses the installed version name unless ProductConfig.version is set, in which case
			// that value wins.
			String verName = "";
			try {
				verName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			if (!StringUtil.isEmpty(ProductConfig.version)) {
				verName = ProductConfig.version;
			}
			
			String usernameEncoded; 
			
			try {
				usernameEncoded = URLEncoder.encode(username, "utf-8");
			} catch (UnsupportedEncodingException e) {
				usernameEncoded = username;
				e.printStackTrace();
			}
			String url;
			// A configured client type selects the customized endpoint, which takes the type as an
			// extra argument. areaId is read from the outer instance, not from this thread.
			if (StringUtil.isEmpty(ProductConfig.clientType)) {
				url = String.format(WebInterfaces.GET_BOUND_APPS, ProductConfig.productId, 
						areaId, schoolId, usernameEncoded, verName);
			} else {
				url = String.format(WebInterfaces.GET_BOUND_APPS_COUSTOMIZATION, ProductConfig.productId, 
						areaId, schoolId, usernameEncoded, verName, ProductConfig.clientType);
			}
			
			String webAppString = NetUtil.getString(url);
			List<WebAppInfo> webApps = new ArrayList<WebAppInfo>();
			List<AccountInfo> accounts = new ArrayList<AccountInfo>();
			int result = JsonParser.getWebAppsAndAccounts(webAppString, webApps, accounts);
			if (result == 1) {
				// The cancel flag is checked once, after the download and before any local write.
				if (!canceled && checkWebAppsChanged(schoolId, username, webApps, mContext)) {
					handler.obtainMessage(LoginHandler.WEB_APP_OK).sendToTarget();
				}
			}
		}

		public boolean isCanceled() {
			return canceled;
		}

		public void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}

		public int getSchoolId() {
			return schoolId;
		}

		public String getUsername() {
			return username;
		}


	}

	/**
	 * Pairs a payload with a context, since a Message carries a single object in obj.
	 */
	class MsgWithContext {
		private Context context;
		private Object msg;
		
		public MsgWithContext(Object msg, Context context) {
			this.msg = msg;
			this.context = context;
		}

		public Object getMsg() {
			return msg;
		}

		public void setMsg(Object msg) {
			this.msg = msg;
		}

		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}
		
	}
	/**
	 * Handles a completion reply on the worker thread that fetched it. On result 1 it saves the
	 * stored credentials with the reply's phone and email and marks the login online. It also
	 * clears department and name and makes every field editable. It then starts a new login thread
	 * without checking for a running one. Any other result maps codes 001 to 011 to fixed
	 * messages, passes other codes through and posts LOGIN_ERROR.
	 */
	private void handleCompleteResultInfo(int accountId,LoginResultInfo completeinfo, Context context) {
		if (completeinfo.getResult() == 1) {
			SaveLoginInfo.saveUserInfo(context, username, password, areaId,
					schoolId,completeinfo.getPhoneNumber(), completeinfo.getEmail());
			SaveLoginInfo.saveMode(context, SaveLoginInfo.LOGIN_ONLINE);

			SaveLoginInfo.saveDepartment(context, "");
			SaveLoginInfo.saveName(context, "");

			SaveLoginInfo.saveDepartmentEditable(context, true);
			SaveLoginInfo.saveEmailEditable(context, true);
			SaveLoginInfo.saveNameEditable(context, true);
			SaveLoginInfo.savePhoneEditable(context, true);

			// dg is dismissed on both outcomes, but only if it is set and showing.
			if (dg != null) {
				if (dg.isShowing()) {
					dg.dismiss();
				}
			}
			loginThread = new LoginThread(context);
			loginThread.start();
		} else {
			if (dg != null) {
				if (dg.isShowing()) {
					dg.dismiss();
				}
			}
			String retMsg;
			if (completeinfo.getErrorCode().equals("001")) {
				retMsg = "提交参数有误";
			} else if (completeinfo.getErrorCode().equals("002")) {
				retMsg = "借阅证号不能为空";
			} else if (completeinfo.getErrorCode().equals("003")) {
				retMsg = "借阅证密码不能为空";
			} else if (completeinfo.getErrorCode().equals("004")) {
				retMsg = "对不起，您的链接有误";
			} else if (completeinfo.getErrorCode().equals("005")) {
				retMsg = "手机号不能为空";
			} else if (completeinfo.getErrorCode().equals("006")) {
				retMsg = "手机号输入有误";
			} else if (completeinfo.getErrorCode().equals("007")) {
				retMsg = "手机号已经存在";
			} else if (completeinfo.getErrorCode().equals("008")) {
				retMsg = "邮箱不能为空";
			} else if (completeinfo.getErrorCode().equals("009")) {
				retMsg = "您输入的邮箱格式不正确";
			} else if (completeinfo.getErrorCode().equals("010")) {
				retMsg = "个人账号的密码两次输入不一致";
			} else if (completeinfo.getErrorCode().equals("011")) {
				retMsg = "开始时间要小于结束时间";
			} else {
				retMsg = completeinfo.getErrorCode();
			}
			handler.obtainMessage(LoginHandler.LOGIN_ERROR, retMsg)
					.sendToTarget();
		}
	}
	
	/**
	 * 首次登录完成信息
	 */
	public class StartInfoComplete implements Runnable {
		private String phoneNum;
		private String email;
		private String regCode;
		private int accountId;
		private Context mContext;
		public StartInfoComplete(int accountId,String phoneNum,String email,String regCode, Context context) {
			this.phoneNum= phoneNum;
			this.email=email;
			this.regCode=regCode;
			this.accountId=accountId;
			this.mContext=context;
		}

		@Override
		public void run() {
			String usernameEncoded, passwordEncoded, phoneNumEncoded, emailEncoded;
			try {
				usernameEncoded = URLEncoder.encode(username, "UTF-8");
				passwordEncoded = URLEncoder.encode(password, "UTF-8");
				phoneNumEncoded = URLEncoder.encode(phoneNum, "UTF-8");
				emailEncoded = URLEncoder.encode(email, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				usernameEncoded = username;
				passwordEncoded = password;
				phoneNumEncoded = phoneNum;
				emailEncoded = email;
			}
			// Sends the registration code, the credentials, school, phone and email, followed by
			// fixed trailing arguments, in the order the LOGIN_COMPLETE template defines.
			LoginResultInfo completeInfo = JsonParser.getCompleteResultInfo(
					String.format(WebInterfaces.LOGIN_COMPLETE,regCode, 
							usernameEncoded,passwordEncoded, 
							schoolId,phoneNumEncoded,emailEncoded,"", 
							1,0,15));
			// A phone that is not a plain decimal long keeps the phone read from the reply, as a
			// login does.
			try {
				completeInfo.setPhoneNumber(StringUtil.isEmpty(phoneNum)?0:Long.parseLong(phoneNum));
			} catch (NumberFormatException e) {
			}
			// The typed email replaces the reply's, so a successful completion saves what the user
			// entered; an empty typed phone is saved as 0.
			completeInfo.setEmail(email);
			handleCompleteResultInfo(accountId,completeInfo, mContext);
		}
	}
	
	/**
	 *对邮箱或者手机号的完善补全
	 */
	public class StartEmailcomplete extends Thread {

		private String email ;
		private int accountId ;
		private Context mContext;
		public StartEmailcomplete(int mAccountId,String mEmail, Context context) {
			this.email = mEmail;
			this.accountId = mAccountId;
			this.mContext = context;
		}

		@Override
		public void run() {
			String emailEncoded;
			try {
				emailEncoded = URLEncoder.encode(email, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				emailEncoded = email;
			}
			// Only the email goes to the server; the reply is handled exactly like a full
			// completion, including the new login on success.
			LoginResultInfo completeinfo = JsonParser.getEmailCompleteResultInfo(
					String.format(WebInterfaces.LOGIN_EMAIL_COMPLETE, emailEncoded)
			);
			L.i(LoginHelper.this.TAG, "startEmailcomplete complete info result : " + completeinfo.getResult() + completeinfo.toString());
			handleCompleteResultInfo(accountId,completeinfo, mContext);
		}
	}

	/**
	 * Fires after a submit or on an outside touch alike, since the form dismisses itself after its
	 * callback.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		stateListenerManager.onCompeleteInfoDialogDismiss(0);
		
	}
	
	
}
