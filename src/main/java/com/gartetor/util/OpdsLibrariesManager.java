/*
 * Keeps OPDS library records in one private preferences file and seeds the library table at
 * startup. Each library's fields are stored under key names ending in that library's index,
 * alongside a running count. Four one-shot flags are each read through a method that returns false
 * on its first call and stores 1. initOpdsLibraryData uses these flags so the default libraries
 * are inserted, and one old entry deleted, only once while that file persists.
 */
package com.gartetor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartetor.ApplicationConfig;
import com.gartetor.dao.SqliteLibraryDao;
import com.gartetor.document.OpdsLibraryInfo;

/**
 * 管理所有使用OPDS协议的书库信息。
 * 
 */
public class OpdsLibrariesManager {

	// 现有在线opds书库链接地址
	public static final String OPDS_SHUCANG_URL = "http://www.shucang.org/s";
	public static final String OPDS_SHUKU_URL = "http://epub.library-one.example/lucicat.php";
	public static final String OPDS_SHUKU2_URL = "http://epubrss.library-two.example/lucicat.php";
	
	// 现有在线opds书库名称
	public static String OPDS_LIBRARIES = "书仓";

	/**
	 * Name of the preferences file that every method here reads and writes.
	 */
	private static String SHUCANGFILENAME = "opds_libraries_info";
	public static String TITLE = "title";
	public static String SUMMARY = "summary";
	public static String LINKHERF = "linkherf";
	public static String INDEX = "index";
	public static String COUNT = "count";
	public static String ISREADED = "isreaded";
	
	public static String IS_SUPERLIB_ADDED = "isSuperlibAdded";
	public static String IS_SUPERLIB_RSS_ADDED = "isSuperlibRssAdded";
	public static String IS_FEEDBOOKS_DELETED = "isFeedBooksDeleted";

	/**
	 * 保存opds数据
	 * 
	 * @param context
	 * @param index
	 * @param title
	 * @param summary
	 * @param linkherf
	 */
	public static void saveOpdsLibrary(Context context, int index, String title,
			String summary, String linkherf) {
		SharedPreferences sp = context.getSharedPreferences(SHUCANGFILENAME,
				Context.MODE_PRIVATE);
		// For index 2 the keys are the key strings with 2 appended, such as "title2". COUNT goes
		// up by one on every call, so saving the same index twice overwrites its fields but still
		// adds one to COUNT.
		sp.edit().putInt(INDEX + index, index)
				.putString(TITLE + index, title)
				.putString(SUMMARY + index, summary)
				.putString(LINKHERF + index, linkherf)
				.putInt(COUNT, sp.getInt(COUNT, 0) + 1).commit();
	}

	/**
	 * 判断opds数据是否已经加载过
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isOpdsLibraryiesLoaded(Context context) {
		boolean isLoaded = false;
		SharedPreferences sp = context.getSharedPreferences(SHUCANGFILENAME,
				Context.MODE_PRIVATE);
		// The first call sees the default 0, stores 1 and returns false; every later call reads 1
		// and returns true. Any other stored value also returns false and is left unchanged.
		if (sp.getInt(ISREADED, 0) == 0) {
			sp.edit().putInt(ISREADED, 1).commit();
		} else if (sp.getInt(ISREADED, 0) == 1) {
			isLoaded = true;
		}
		return isLoaded;
	}
	
	public static boolean isSuperLibraryLoaded(Context context){
		boolean isLoaded = false;
		SharedPreferences sp = context.getSharedPreferences(SHUCANGFILENAME, Context.MODE_PRIVATE);
		if(sp.getInt(IS_SUPERLIB_ADDED, 0) == 0){
			sp.edit().putInt(IS_SUPERLIB_ADDED, 1).commit();
		}else if(sp.getInt(IS_SUPERLIB_ADDED, 0) == 1){
			isLoaded = true;
		}
		return isLoaded;
	}
	
	public static boolean isSuperLibraryRssLoaded(Context context){
		boolean isLoaded = false;
		SharedPreferences sp = context.getSharedPreferences(SHUCANGFILENAME, Context.MODE_PRIVATE);
		if(sp.getInt(IS_SUPERLIB_RSS_ADDED, 0) == 0){
			sp.edit().putInt(IS_SUPERLIB_RSS_ADDED, 1).commit();
		}else if(sp.getInt(IS_SUPERLIB_RSS_ADDED, 0) == 1){
			isLoaded = true;
		}
		return isLoaded;
	}
	
	public static boolean isFeedBooksDeleted(Context context){
		boolean isDeleted = false;
		SharedPreferences sp = context.getSharedPreferences(SHUCANGFILENAME, Context.MODE_PRIVATE);
		if(sp.getInt(IS_FEEDBOOKS_DELETED, 0) == 0){
			sp.edit().putInt(IS_FEEDBOOKS_DELETED, 1).commit();
		}else if(sp.getInt(IS_FEEDBOOKS_DELETED, 0) == 1){
			isDeleted = true;
		}
		return isDeleted;
	}
	
	/**
	 * 初始化opds书库数据
	 * @param context
	 * @param libraryDao
	 */
	public static void initOpdsLibraryData(Context context, SqliteLibraryDao libraryDao){
		// The conditions short-circuit from left to right, so the one-shot flag is read and marked
		// only when the library table is empty.
		if (libraryDao.getAll().size() == 0
				&& !OpdsLibrariesManager.isOpdsLibraryiesLoaded(context)
				&& ApplicationConfig.isVisibleBookStore) {
			OpdsLibraryInfo library = new OpdsLibraryInfo("书仓", "书仓在线书房，移动阅读，分享互助.", "http://www.shucang.org/s",
					com.elnoren.util.Md5Util.strToMd5("http://www.shucang.org/s"), "http://www.shucang.org/s/search.php?query={searchTerms}");
			libraryDao.insertOrUpdate(library);
		}
		
		// Each of the remaining blocks runs only on the first call, because its check marks the
		// flag while reading it.
		if(!isSuperLibraryLoaded(context)){
			OpdsLibraryInfo library = new OpdsLibraryInfo("书库", "海量图书，您的随身书房",
					"http://epub.library-one.example/lucicat.php", com.elnoren.util.Md5Util.strToMd5("http://epub.library-one.example/lucicat.php"),
					"http://epub.library-one.example/lucicat.php?query={searchTerms}", 0);
			libraryDao.insertOrUpdate(library);
		}
		
		if(!isSuperLibraryRssLoaded(context)){
			OpdsLibraryInfo library = new OpdsLibraryInfo("爱看书苑", "最新热门图书",
					"http://epubrss.library-two.example/lucicat.php" , com.elnoren.util.Md5Util.strToMd5("http://epubrss.library-two.example/lucicat.php"),
					"http://epubrss.library-two.example/lucicat.php?query={searchTerms}", 0);
			libraryDao.insertOrUpdate(library);
		}
		
		if(!isFeedBooksDeleted(context)){
			// Removes, once, the entry whose key is the strToMd5 digest of that catalog URL.
			libraryDao.delete(com.elnoren.util.Md5Util.strToMd5("http://www.feedbooks.com/catalog.atom"));
		}
	}

}
