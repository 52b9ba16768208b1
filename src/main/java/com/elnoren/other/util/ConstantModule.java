/*
 * Holds app-wide settings as mutable static fields that the rest of the program reads directly,
 * such as intent action strings, directories, content URIs, login data and feature switches. Apart
 * from the few with initializers, every field starts as null, 0 or false until some code assigns
 * it. The class is abstract and extends Guice's AbstractModule without implementing configure(),
 * so only a concrete subclass can be installed as a module.
 */
package com.elnoren.other.util;

import android.net.Uri;

import com.google.inject.AbstractModule;

import java.io.File;

/**
 * 常量模块
 * 
 */
public abstract class  ConstantModule extends AbstractModule {

	
	/** 阅读器的Action */
	public static String ReaderExAction;
	/** Widget服务的Action */
	public static String WidgetUpdateAction;
	/** 主程序Acitivity的Action */
	public static String HostActivityAction;
	/** 书籍下载管理的Action */
	public static String BookDownloadManagerAction;
	/** 书架程序的Action */
	public static String BookShelfAction;
	/** RSS下载服务Action */
	public static String RSSDownloadServiceAction;
	/** 用户应用目录 */
	public static String USER_ROOT_DIR;
	/** 应用程序目录 */
	public static String APP_ROOT_DIR;
	/** 路径请求Action */
	public static String PathRequestActivityAction;
	/** 书籍下载完成的Action */
	public static String BOOK_DOWNLOADED_ACTION;
	/** 登陆的帐号 */
	public static String LoginName;
	/** 登陆的密码 */
	public static String LoginPw;
	/** 服务器地址 */
	public static String cloudServer;
	/** 版本标识 */
	public static String SS_VER;
	/** 当前应用程序顶级目录 */
	public static File homeFolder;
	/** 局域网传书的组播地址 */
	public static String transferGroup = "224.0.0.122";
	/** 书架 */
	public static Uri ShlefProviderModel_BOOK_BY_ID_URI;
	/** 所有书籍 */
	public static Uri BooksProviderModel_ALL_BOOKS_URI;
	/** 通过ID获取书籍 */
	public static Uri BooksProviderModel_BOOK_BY_ID_URI;
	/** 课程 */
	public static Uri CourseProviderModel_COURSE_BY_ID_URI;
	/** 所有课程 */
	public static Uri CourseProviderModel_ALL_COURSE_URI;
	/** 所有书籍 */
	public static Uri ShlefProviderModel_ALL_BOOKS_URI;
	/** 通过Recent获取书籍 */
	public static Uri RecentProviderModel_RECENT_BOOKS_URI;
	/** Recent获取前几 */
	public static Uri RecentProviderModel_RECENT_BOOKS_URI_TOP;
	/** 通过Shelf获取书籍 */
	public static Uri ShlefProviderModel_ALL_BOOKS_URI_S;
	/** 通过ID获取书籍 */
	public static Uri ShlefProviderModel_BOOK_BY_ID_URI_S;

	/** 通过路径获取书籍 */
	public static Uri BooksProviderModel_BOOK_BY_PATH_URI;
	/** 获取单个Uuid */
	public static Uri ClassifiesProviderModel_SINGLE_UUID_URI;
	/** 获取Type为0的数据 */
	public static Uri ClassifiesProviderModel_SINGLE_DEFAULT_NAME_TYPE_URI;
	/** 所有的分类 */
	public static Uri ClassifiesProviderModel_ALL_CLASSIFYS_URI;
	/** 通过ID获取分类 */
	public static Uri ClassifiesProviderModel_CLASSIFY_BY_ID_URI;
	/** 登陆界面的Action */
	public static String LoginActivityAction;
	/** 程序的基本包名 */
	public static String packageName;
	/** 数据持有者包名 */
	public static String provider_package_name;

	/**
	 * Set by no code shown here, so it stays null until assigned.
	 */
	public static String ProviderPackage;
	/** 启动安装程序action */
	public static String InstallAppAction;
	/** 设置界面的Action */
	public static String SettingsActivityAction;
	/** 配置界面视图密码的ITEM参照 */
	public static int SettingsActivityItemAccount;
	/** 是否为图书馆版本 */
	public static boolean isLibrary;

	/**
	 * Starts null like the other action strings until a value is assigned.
	 */
	public static String SSVideoPlayerAction;

	/**
	 * No initializer, so readers get null until it is set.
	 */
	public static String syName;

	/**
	 * Starts at -1 rather than the default 0, so a reader sees -1 until a real value is stored.
	 */
	public static int LoginSchoolId = -1;

	/**
	 * 更新ｘｍｌ
	 */
	public static String updateXmlName;
	
	/**
	 * HTTP请求的HEAD
	 */
	public static String USER_AGENT;

	/**
	 * Also starts null until something assigns it.
	 */
	public static String HttpServerAction;
	
	/**
	 * Initialized to true, unlike most switches here, so it stays on unless code turns it off.
	 */
	public static boolean isUseBaiduModule = true;
	
	/**
	 * 下载失败时是否自动重试
	 */
	public static boolean isAutoRetryDownload = true;
	
	/**
	 * 是否注册书城
	 */
	public static boolean isReisterShuCangShow = false;
	
	/**
	 * 测试用途.修改镜像服务器
	 */
	public static boolean isMirror = false;

}
