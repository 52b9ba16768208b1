/*
 * Shows larger, centred text toasts through one static Toast that is built on first use and reused
 * for every later message. Unlike ToastManager, the view is created without text, and showToast
 * sets the text on every call, the first included.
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
 * 高分辨率模式下的提示信息管理
 * 
 */
public class ToastManagerHD {

	/**
	 * 复用的吐司实例
	 */
	private static Toast toast = null;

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
		showToast(context, text);
	}

	/**
	 *  显示提示信息
	 * @param context
	 * @param text
	 */
	protected static void showToast(Context context, String text) {
		if(toast == null){
			setToast(context.getApplicationContext());
		}
		
		((TextView)toast.getView()).setText(text);
		toast.show();
	}
	
	
	/**
	 * 设置吐司控件，复用吐司显示
	 * @param context
	 */
	private static void setToast(Context context){
		// Kept in a static field, so it is built from the application context that showToast
		// supplies.
		toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);// 位置
		
		TextView tv = new TextView(context);
		tv.setBackgroundResource(R.drawable.bg_toast);
		tv.setTextSize(22);
		// Adds 1.4 pixels of extra line spacing and scales the line height by 1.2.
		tv.setLineSpacing(1.4f, 1.2f);
		tv.setPadding(DisplayUtil.dp2px(context, 32), DisplayUtil.dp2px(context, 30), DisplayUtil.dp2px(context, 32), DisplayUtil.dp2px(context, 30));
		tv.setTextColor(Color.WHITE);
		// Text wraps at the screen width minus 80 dp, leaving a margin around the padded box.
		tv.setMaxWidth(DisplayUtil.getScreenWidthInPx(context) - DisplayUtil.dp2px(context, 80));
		tv.setGravity(Gravity.CENTER);
		toast.setView(tv);
		toast.setDuration(Toast.LENGTH_SHORT);
	}

}
