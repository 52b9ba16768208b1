/*
 * Static helpers that build book, cover and directory paths under a home folder, create an intent
 * to open a book, and turn a search keyword into a LIKE pattern. A book file is its bookPath when
 * set, otherwise homeFolder/ssid/ssid plus an extension chosen by bookType. Covers are Cover.jpg
 * inside the ssid folder, or inside an MD5-named folder for path-based books. Overloads without a
 * home folder use ConstantModule.homeFolder. Only getOpenIntent checks whether a file exists.
 */
package com.elnoren.bookshelf.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.elnoren.bookshelf.R;
import com.elnoren.core.util.AlertDialogUtil;
import com.elnoren.core.util.StringUtil;
import com.elnoren.core.util.Util;
import com.elnoren.util.Md5Util;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;

import java.io.File;
import java.util.List;

public final class UtilBookshelf extends Util{
	private static final String TAG = "Util";

	public static Intent getOpenIntent(Context ctx,Book bookInfo){
		return getOpenIntent(ConstantModule.homeFolder, ctx, bookInfo);
	}
	public  static Intent getOpenIntent(File homeFolder, Context ctx,Book bookInfo){
		return getOpenIntent(homeFolder, false, ctx, bookInfo);
	}
	public  static Intent getOpenIntent(boolean check,Context ctx,Book bookInfo){
		return getOpenIntent(ConstantModule.homeFolder, check, ctx, bookInfo);
	}
	/**
	 * Returns null when the file is missing. An alert is shown only when check is false, so
	 * check=true gives a silent existence test, while the overloads without check pass false.
	 */
	public  static Intent getOpenIntent(File homeFolder,boolean check,Context ctx,Book bookInfo){
		Intent intent = null;
		File file = getBookFile(homeFolder, bookInfo);
		if(!file.exists()){
			if(!check){
				AlertDialogUtil.alert(ctx, R.string.error,R.string.file_not_exists);
			}
		}
		else{
			// Implicit intent matched by action; the caller starts it.
			intent = new Intent().setAction(ConstantModule.ReaderExAction)
					.putExtra("fromType", 0)
					.putExtra("ssid", bookInfo.ssid)
					.putExtra("bookInfo", bookInfo);
			Log.v(TAG, "--------");
		}
		return intent;
	}
	private static Intent createIReaderIntent(File f, Context ctx) {
		final PackageManager pm = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("file:///" + f.getAbsolutePath()));
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo res : list){
			if(res.activityInfo.name.equals("com.chaozh.iReader.ui.activity.WelcomeActivity")){
				intent.setComponent(new ComponentName("com.chaozh.iReaderFree",
						"com.chaozh.iReader.ui.activity.WelcomeActivity"));
				return intent;
			}
		}
		return null;
	}
	/**
	 * 获得书籍文件 本地可以不存在
	 */
	public static File getBookFile(File homeFolder, Book bookInfo) {
		if(StringUtil.isEmpty(bookInfo.bookPath)){
			// An empty bookPath falls back to the ssid layout, which throws
			// IllegalArgumentException for ssid below 1.
			return getBookFile(homeFolder, bookInfo.ssid, bookInfo.bookType);
		}
		return new File(bookInfo.bookPath);
	}
	/**
	 * 获得书籍文件 本地可以不存在
	 */
	public static File getBookFile(File homeFolder, int ssid, int bookType) {
		String extType = "";
		switch (bookType) {
		// Example: ssid 123 with bookType 2 gives home/123/123.pdf. Any other bookType leaves the
		// name as just "123".
		case 0:extType=".pdz";break;
		case 1:extType=".epub";break;
		case 2:extType=".pdf";break;
		case 3:extType=".pdg";break;
		}
		return new File(getBookDirectory(homeFolder, ssid), String.valueOf(ssid) + extType);
	}
	/**
	 * 获得书籍文件 本地可以不存在
	 */
	public static File getBookFile(Book bookInfo) {
		return getBookFile(ConstantModule.homeFolder, bookInfo);
	}
	/**
	 * 获得封面文件 本地可以不存在
	 */
	public static File getCoverFile(Book bookInfo) {
		return getCoverFile(ConstantModule.homeFolder, bookInfo);
	}
	/**
	 * 获得封面文件 本地可以不存在
	 */
	public static File getCoverFile(File homeFolder, Book bookInfo) {
		// Uses the ssid folder even when the book has an explicit bookPath; getExternCoverFile
		// covers path-based books.
		return new File(getBookDirectory(homeFolder, bookInfo),"Cover.jpg");
	}
	/**
	 * 获得封面文件 本地可以不存在
	 */
	public static File getCoverFile(int ssid) {
		return getCoverFile(ConstantModule.homeFolder, ssid);
	}
	/**
	 * 获得封面文件 本地可以不存在
	 */
	public static File getCoverFile(File homeFolder, int ssid) {
		return new File(getBookDirectory(homeFolder, ssid),"Cover.jpg");
	}
	/**
	 * 获得书籍文件夹 本地可以不存在
	 */
	public static File getBookDirectory(File homeFolder, Book bookInfo) {
		int book_id = bookInfo.ssid;
		return getBookDirectory(homeFolder, book_id);
	}
	/**
	 * 获得书籍文件夹 本地可以不存在
	 * 注意 bookInfo 不能为null
	 */
	public static File getBookDirectory(Book bookInfo) {
		return getBookDirectory(ConstantModule.homeFolder, bookInfo);
	}
	/**
	 * 获得书籍文件夹 本地可以不存在
	 */
	public static File getBookDirectory(File homeFolder, int ssid){
		if(ssid < 1) throw new IllegalArgumentException("ssid must >0");
		return new File(homeFolder, String.valueOf(ssid));
	}
	/**
	 * 获得书籍文件夹 本地可以不存在
	 */
	public static File getBookDirectory(int ssid){
		return getBookDirectory(ConstantModule.homeFolder, ssid);
	}
	/**
	 * 获得以书籍路径MD5命名的文件夹中的封面 本地可以不存在
	 */
	public static File getExternCoverFile(String bookPath){
		// The folder is named by the MD5 of the book path and sits directly under the home folder,
		// beside the ssid folders.
		return new File(new File(ConstantModule.homeFolder, Md5Util.strToMd5(bookPath)), "Cover.jpg");
	}
	
	/**
	 * Placed inside a regex character class, so the hyphen, brackets and backslash are escaped to
	 * be read literally.
	 */
	private static final String ALL_SYMBOL = "!@#$%^&*()_+\\-}{/.,?><~、】【‘；’、。，￥……）（|:\"\\[\\]\\\\";
	/**
	 * 生成 LIKE 查询模式：特殊符号替换为空白，空白转为 % 通配；结果为空时返回 null
	 */
	public static String safeSqlLike(String kw){
		// kw must not be null. Example: "a,b  c!" becomes "a b  c " after symbol replacement, "a b
		// c" after trim, then "a%b%c". Since % and _ are in the symbol set, the keyword cannot add
		// its own wildcards.
		String s = kw.replaceAll("[" + ALL_SYMBOL + "]", " ").trim().replaceAll("\\s+", "%");
		// A keyword made only of symbols or spaces yields null, and other keywords are wrapped so
		// they match anywhere.
		return StringUtil.isEmpty(s) ? null :  "%" + s + "%";
	}
}
