/*
 * Configures a library-specific build of the app by overwriting shared static settings in
 * ApplicationConfig, ConstantModule, PushConfig, WebInterfaces and other config classes. The
 * static block runs once, when the class is initialized, which happens before onCreate. Its order
 * matters: the content URIs and USER_ROOT_DIR are derived from provider_package_name and
 * homeFolder, which are set earlier in the block. onCreate then registers the bookshelf and
 * scholarship callbacks, passing in this application.
 */
package com.gartetor;

import android.net.Uri;
import android.os.Environment;

import com.baidu.push.PushConfig;
import com.elnoren.bookshelf.BookShelfManager;
import com.elnoren.other.util.ConstantModule;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.scholarship.ScholarshipConfig;
import com.gartetor.scholarship.ScholarshipManager;
import com.gartetor.ui.BookShelfActionCallBackImpl;
import com.gartetor.ui.ScholarshipActionCallbackImpl;
import com.gartetor.weibo.WeiboApplicationConfig;

import java.io.File;

public class WenZhouLibraryApplication extends GarteTorRoboApplication {
	static {
		PushConfig.APP_MAIN_ACTIVITY = "com.gartetor.ui.LogoWenZhouLibrary";
		ApplicationConfig.isShowNewsNavigationActivity = false;
		ApplicationConfig.isVisibleHomeButton = false;

		// Constant Mudule
		ConstantModule.isLibrary=true;

		// 移动图书馆智能手机版apk下载地址
		WeiboApplicationConfig.APP_DOWNLOAD_URL = "";
		// superlib下载页面apk
		WebInterfaces.SUPERLIB_DOWNLOAD_URL = "";

		// The app's storage root is "elnoren/WenZhou" under external storage; PathUtil takes its
		// absolute path, and USER_ROOT_DIR at the end of the block is built from it, so this line
		// must stay above both.
		ConstantModule.homeFolder = new File(Environment.getExternalStorageDirectory(), "elnoren/WenZhou");
		PathUtil.homeFolerPath = ConstantModule.homeFolder.getAbsolutePath();
		ConstantModule.USER_AGENT = "SSREADER/3.9.4.2010_ANDROID_2.6";
		ConstantModule.SS_VER = "android2.2_SSREADER/4.0.0.0001";
		
		ConstantModule.provider_package_name = "com.wenzhoulibrary.dao";
		
		ApplicationConfig.SelectSchoolOrLogin = "com.wenzhoulibrary.ui.LoginActivity";
		ApplicationConfig.SelectSchoolAction = "com.wenzhoulibrary.school.SchoolDistrictActivity";
		ApplicationConfig.isUpdateVersion = false;
		ApplicationConfig.isVisibleHomeButton=false;
		ApplicationConfig.isVisibleAbout = true;
		
		ScholarshipConfig.isAddResourceToFavorite=false;
		
		ConstantModule.ReaderExAction = "com.wenzhoulibrary.reader.ReaderEx";
		ConstantModule.packageName = "com.gartetor.wenzhou";
		ConstantModule.PathRequestActivityAction = "com.wenzhoulibrary.pathserver.PathRequestActivity";
		ConstantModule.BookShelfAction = "com.wenzhoulibrary.bookshelf.BookShelf";
		ConstantModule.HttpServerAction="com.wenzhoulibrary.HttpAsyncService";
		ConstantModule.BookDownloadManagerAction="com.wenzhoulibrary.SsreaderBookDownloadManager";
		ConstantModule.HostActivityAction = "com.gartetor.ui.LocalResourceHostActivity";
		ConstantModule.RSSDownloadServiceAction="com.wenzhoulibrary.logic.RssDownloadService";
		ConstantModule.SettingsActivityAction = "com.wenzhoulibrary.widget.SettingsActivity";
		ConstantModule.SettingsActivityItemAccount=0;
		
		// The URIs that end in "/" are bases: callers append a book id or a file path to them.
		ConstantModule.BooksProviderModel_ALL_BOOKS_URI = Uri.parse("content://"+ConstantModule.provider_package_name+"/books");
		ConstantModule.BooksProviderModel_BOOK_BY_ID_URI = Uri.parse("content://"+ConstantModule.provider_package_name+"/book/");
		ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S =Uri.parse("content://"+ConstantModule.provider_package_name+"/shelf/simple/books");
		ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S =Uri.parse("content://"+ConstantModule.provider_package_name+"/shelf/simple/book/");
		ConstantModule.ShlefProviderModel_ALL_BOOKS_URI =Uri.parse("content://"+ConstantModule.provider_package_name+"/shelf/books");
		ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI =Uri.parse("content://"+ConstantModule.provider_package_name+"/shelf/book/");
		ConstantModule.BooksProviderModel_BOOK_BY_PATH_URI = Uri.parse("content://"+ConstantModule.provider_package_name+"/bookpath/");
		ConstantModule.RecentProviderModel_RECENT_BOOKS_URI = Uri.parse("content://"+ConstantModule.provider_package_name+"/recent/books");
		
		// java.io.File drops the trailing separator, so this resolves to the "Users" directory
		// inside homeFolder with no trailing slash.
		ConstantModule.USER_ROOT_DIR =new File(ConstantModule.homeFolder,"Users/").getAbsolutePath();
	}

	@Override
	public void onCreate() {
		// The base application initializes first, and only then are the two managers given
		// callbacks that hold this application.
		super.onCreate();
		BookShelfManager.getInstance().setCallBack(new BookShelfActionCallBackImpl(this));
		ScholarshipManager.getInstance().setScholarshipActionCallback(new ScholarshipActionCallbackImpl(this));
	}
}
