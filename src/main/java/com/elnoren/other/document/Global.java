/*
 * Plain static fields shared across the process; each stays null until some code assigns it.
 */
package com.elnoren.other.document;

/**
 * 版本信息：本地版本名，以及检测更新得到的新版本名、更新说明与下载地址
 */
public class Global {

	public static String localVerName;

	public static String verName;

	public static String updateInfo;

	public static String downloadUrl;
}
