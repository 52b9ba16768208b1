/*
 * Shows short text toasts through one static Toast that is created on first use and then reused,
 * with only its text changing. When isHDMode is set, every string message is handed to
 * ToastManagerHD instead, so that class's own reused toast and larger style apply.
 */
package com.gartetor.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.gartetor.core.R;

/**
 * 
 * 管理应用弹出提示信息
 * 
 */
public class ToastManager {
	
	protected static final String TAG = ToastManager.class.getSimpleName();

	/**
	 * 复用的吐司实例
	 */
	private static Toast toast = null;
	
	//为true时使用高分辨率样式显示吐司
	public static boolean isHDMode = false;

	/**
	 * 显示提示消息
	 * 
	 * @param context
	 * @param rsc
	 */
	public static void showTextToast(Context context, int rsc) {
		
		showTextToast(context.getApplicationContext(), context.getString(rsc));
		
	}

	public static void showNoNetWorkMessage(Context context) {
		showTextToast(context, context.getString(R.string.message_no_network));
	}

	/**
	 *  显示提示消息
	 * @param context
	 * @param text
	 */
	public static void showTextToast(Context context, String text) {
		if(isHDMode){
			ToastManagerHD.showTextToast(context, text);
		}else{
			showToast(context, text);
		}
	}

	/**
	 *  显示提示信息
	 * @param context
	 * @param text
	 */
	private static void showToast(Context context, String text) {
		// The view is built only once, with the first text. Later calls cast the view back to the
		// TextView made in setToast and replace its text.
		if(toast == null){
			setToast(context.getApplicationContext(), text);
		}else{
			((TextView)toast.getView()).setText(text);
		}
		toast.show();
	}
	
	
	/**
	 * 设置吐司控件，复用吐司显示
	 * @param context
	 * @param text
	 */
	private static void setToast(Context context, String text){
		
		// Built from the application context that showToast passes in, because the Toast is kept
		// in a static field.
		toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM, 0, 100);//位置
		
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setBackgroundResource(R.drawable.bg_toast);
		tv.setTextSize(18);
		tv.setPadding(DisplayUtil.dp2px(context, 12), DisplayUtil.dp2px(context, 10), DisplayUtil.dp2px(context, 12), DisplayUtil.dp2px(context, 10));
		tv.setTextColor(Color.WHITE);
		tv.setMaxWidth(DisplayUtil.getScreenWidthInPx(context) - DisplayUtil.dp2px(context, 40));
		tv.setGravity(Gravity.CENTER);
		
		toast.setView(tv);
		toast.setDuration(Toast.LENGTH_SHORT);
		
	}

}
