package com.baidu.push;

/**
 * 推送的配置
 */
public class PushConfig {

	/** 点击推送通知时打开的界面 */
	public static String APP_MAIN_ACTIVITY;
}
