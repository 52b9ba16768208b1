/*
 * Handles push-service callbacks. On bind it saves the app, channel and user ids and registers the
 * client with the backend. On a notification click it brings the app forward or launches its main
 * activity, then shows the title and content in a system alert dialog. Registration and
 * cancellation run through VisitNetForResultTask with a URL built from the stored channel and user
 * ids plus the product id. Their results are saved as integer flags in the push preferences, and
 * the check methods read them back, treating 1 as success.
 */
package com.gartetor.logic;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.baidu.push.PushActionListener;
import com.baidu.push.PushConfig;
import com.baidu.push.PushSharedPreferences;
import com.elnoren.other.util.ConstantModule;
import com.gartetor.R;
import com.gartetor.WebInterfaces;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.util.ProductConfig;

import java.util.List;

public class PushProxy implements PushActionListener {

	public PushProxy() {
		super();
	}

	@Override
	public void onBindSuccess(Context context, String appid, String channelId,
			String userId) {
		// The ids are saved before registering because addClientBase reads the bound state and the
		// channel and user ids from these preferences.
		PushSharedPreferences.saveData(context, appid, channelId, userId);
		//绑定成功后向后台添加用户信息
		addClientForFirst(context);
	}

	@Override
	public void onBindFaild(Context context, int errorCode) {

	}

	@Override
	public void onMessageReceived(Context context, String msg) {
		
	}

	@Override
	public void onReceiverNotificationClick(Context context, String title,
			String content) {
		// 点击消息时，首先获取当前运行程序的最顶层活动，然后判断是否属于本程序
		ComponentName componentName = getAppTopActivity(context);
		if (componentName == null) {
			// 若没有启动呢则启动主页面
			Intent mainHomeIntent = new Intent();
			// NEW_TASK is required because the context here may not be an activity.
			mainHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainHomeIntent.setAction("android.intent.action.MAIN");
			mainHomeIntent.addCategory("android.intent.category.LAUNCHER");
			// 设置ComponentName参数1:packagename参数2:MainActivity路径
			mainHomeIntent.setClassName(context, PushConfig.APP_MAIN_ACTIVITY);
			context.startActivity(mainHomeIntent);
		} else {
			// 程序已启动则将其顶层活动带到前台
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(componentName);
			// Starting the found top activity with the launcher action, the launcher category and
			// these flags aims to bring its existing task to the front.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startActivity(intent);
		}
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton(R.string.ok_button, null).create();
		// The system alert window type lets the dialog appear from a non-activity context. It
		// requires the system alert window permission.
		dialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	private ComponentName getAppTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = null;
		// 获取100个运行任务
		List<ActivityManager.RunningTaskInfo> rtis = am.getRunningTasks(100); 
		for (ActivityManager.RunningTaskInfo rti : rtis) {
			if (rti.topActivity.getPackageName().equals(
					ConstantModule.packageName)) {
				cn = rti.topActivity;
				return cn;
			}
		}
		return cn;
	}
	
	public void addClient(final Context context){
		AsyncTaskListenerImpl listener = new AsyncTaskListenerImpl(){

			@Override
			public void onPostExecute(Object result) {
				// The result is cast straight to Integer, so the task must deliver an Integer
				// here.
				int addState = (Integer)result;
				PushSharedPreferences.saveInt(context, "add_client_state", addState);
				// add_client_state records the state of every attempt, while the first-add flag is
				// written only when that state is 1.
				if(addState==1){
					//只有添加成功后再记录，以便于以后再次调用添加接口
					PushSharedPreferences.saveInt(context, "first_add_client_state", addState);
				}
			}
			
		};
		addClientBase(context, listener);
	}
	
	public void addClientForFirst(final Context context){
		AsyncTaskListenerImpl listener = new AsyncTaskListenerImpl(){

			@Override
			public void onPostExecute(Object result) {
				int addState = (Integer)result;
				// Here the first-add flag takes whatever state comes back, including failures, so
				// checkFirstAddClientSuccess returns false after a failed first registration.
				PushSharedPreferences.saveInt(context, "first_add_client_state", addState);
			}
			
		};
		addClientBase(context, listener);
	}
	
	private void addClientBase(final Context context, AsyncTaskListenerImpl listener){
		// When the client is not bound no request is sent and the listener is never called.
		if (PushSharedPreferences.isBound(context)) {
			VisitNetForResultTask getAddClientStateTask = new VisitNetForResultTask();
			getAddClientStateTask.setAsyncTaskListener(listener);
			String channelId = PushSharedPreferences.getString(context, "channel_id");
			String userId = PushSharedPreferences.getString(context, "user_id");
			getAddClientStateTask.execute(new String[]{String.format(WebInterfaces.PUSH_ADD_CLIENT, channelId, userId, ProductConfig.productId) });
		}
	}
	
	/**
	 * Unlike addClientBase, this does not check the bound state, so the request goes out with
	 * whatever ids are stored.
	 */
	public void cancelClient(final Context context){
		VisitNetForResultTask getCancelClientStateTask = new VisitNetForResultTask();
		getCancelClientStateTask.setAsyncTaskListener(new AsyncTaskListenerImpl(){

			@Override
			public void onPostExecute(Object result) {
				int cancelState = (Integer)result;
				PushSharedPreferences.saveInt(context, "cancel_client_state", cancelState);
			}
			
		});
		String channelId = PushSharedPreferences.getString(context, "channel_id");
		String userId = PushSharedPreferences.getString(context, "user_id");
		getCancelClientStateTask.execute(new String[] { String.format(
				WebInterfaces.PUSH_CANCEL_CLIENT, channelId, userId, ProductConfig.productId) });
	}
	
	public boolean checkAddClientSuccess(Context context){
		int addState = PushSharedPreferences.getInt(context, "add_client_state");
		// Only a stored value of 1 counts as success; any other value gives false.
		return addState==1?true:false;
	}
	
	public boolean checkCancelClientSuccess(Context context){
		int cancelState = PushSharedPreferences.getInt(context, "cancel_client_state");
		return cancelState==1?true:false;
	}
	
	public boolean checkFirstAddClientSuccess(Context context){
		int addState = PushSharedPreferences.getInt(context, "first_add_client_state");
		return addState==1?true:false;
	}
}
