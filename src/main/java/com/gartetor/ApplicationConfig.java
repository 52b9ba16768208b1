/*
 * Global static switches and activity Action strings read across the app; both Action strings
 * start as null until an app sets them.
 */
package com.gartetor;

/**
 * 每个版本的应用在其Application的静态块中设置这些开关与Action
 */
public class ApplicationConfig {

	/** 选择学校或登录界面的Action */
	public static String SelectSchoolOrLogin;
	/** 选择学校界面的Action */
	public static String SelectSchoolAction;

	/** 首次启动时显示新手导航 */
	public static boolean isShowNewsNavigationActivity = true;
	public static boolean isVisibleHomeButton = true;
	/** 关于界面中检查更新 */
	public static boolean isUpdateVersion = true;
	public static boolean isVisibleAbout = true;
	/**
	 * The only switch that starts off.
	 */
	public static boolean isVisibleBookStore = false;
	public static boolean isVisibleContactUsEmail = true;
	public static boolean isVisibleContactUsWeibo = true;
	public static boolean isVisibleSelectStyle = true;
}
