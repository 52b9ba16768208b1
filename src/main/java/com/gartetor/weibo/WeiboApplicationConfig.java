package com.gartetor.weibo;

/**
 * 分享的配置
 */
public class WeiboApplicationConfig {

	/** 分享时附上的应用下载地址 */
	public static String APP_DOWNLOAD_URL;
}
