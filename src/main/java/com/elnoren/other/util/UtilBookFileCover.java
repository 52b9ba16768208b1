/*
 * Maps books to files on disk and builds a search pattern from a keyword. Each book gets a folder
 * named after its positive ssid under a root folder, which defaults to ConstantModule.homeFolder.
 * The book file and Cover.jpg are placed inside that folder. Every ssid-based path goes through
 * getBookDirectory, so its ssid check applies to all of them.
 */
package com.elnoren.other.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elnoren.core.util.StringUtil;
import com.elnoren.core.util.Util;
import com.elnoren.other.document.Book;

import java.io.File;

/**
 * 书籍路径相关
 * 
 */
public final class UtilBookFileCover extends Util {

	/** tag */
	private static final String TAG = UtilBookFileCover.class.getSimpleName();

	/**
	 * Placed inside a regex character class in safeSqlLike, so the hyphen, brackets and backslash
	 * are escaped to count as literal characters rather than range or class syntax.
	 */
	private final static String ALL_SYMBOL = "!@#$%^&*()_+\\-}{/.,?><~、】【‘；’、。，￥……）（|:\"\\[\\]\\\\";

	/**
	 * 传入书籍信息，通过bookPath判断，是否返回一个File<br/>
	 * 若无，会通过getBookFile(File f, int ssid, int bookType),获取一个file,不保证肯定存在<br/>
	 * 
	 * @param f
	 *            域目录
	 * @param book
	 *            book来源
	 * @return file
	 */
	public static File getBookFile(final File f, final Book book) {
		// A non-blank stored bookPath wins and is used as given, so f is ignored in that case.
		if (book.bookPath != null && !book.bookPath.trim().equals(""))
			return new File(book.bookPath);
		return getBookFile(f, book.ssid, book.bookType);
	}
	
	/**
	 * 验证url是否为null or ""
	 * 
	 * @param checkUrl
	 * @return
	 */
	public static boolean isEmpty(final String checkUrl) {
		return checkUrl == null || checkUrl.trim().equals("");
	}

	/**
	 * 通过f、ssid、bookType指定获取一个File<br/>
	 * 
	 * @param f
	 *            域目录
	 * @param ssid
	 *            书籍ID
	 * @param bookType
	 *            书籍类型
	 * @return
	 */
	public static File getBookFile(final File f, final int ssid,
			final int bookType) {
		// For any type without a case, ext stays empty, and the file name is just the ssid.
		String ext = "";

		// For example, ssid 42 with bookType 1 gives <root>/42/42.epub.
		switch (bookType) {
		case 0:
			ext = ".pdz";
			break;
		case 1:
			ext = ".epub";
			break;
		case 2:
			ext = ".pdf";
			break;
		case 3:
			ext = ".pdg";
			break;
		case 5:
			ext = ".pdzx";
			break;
		default:
			break;
		}

		// Throws IllegalArgumentException for an ssid below 1, through getBookDirectory.
		return new File(getBookDirectory(f, ssid), ssid + ext);
	}

	/**
	 * 通过默认域目录和书籍获取file<br/>
	 * 
	 * @param book
	 * @return
	 */
	public static File getBookFile(final Book book) {
		// Depends on ConstantModule.homeFolder having been set; while it is null, File treats the
		// path as relative.
		return getBookFile(ConstantModule.homeFolder, book);
	}

	/**
	 * 通过Book获取封面图片文件<br/>
	 * 
	 * @param book
	 * @return
	 */
	public static File getCoverFile(final Book book) {
		return getCoverFile(ConstantModule.homeFolder, book);
	}

	/**
	 * 结合域目录和书籍，获取封面文件<br/>
	 * 
	 * @param f
	 * @param book
	 * @return
	 */
	public static File getCoverFile(final File f, final Book book) {
		// The cover file name is fixed, so every book has at most one cover, in its ssid folder.
		return new File(getBookDirectory(f, book), "Cover.jpg");
	}

	/**
	 * 通过SSID获取封面文件<br/>
	 * 
	 * @param Ssid
	 * @return
	 */
	public static File getCoverFile(final int Ssid) {
		return getCoverFile(ConstantModule.homeFolder, Ssid);
	}

	/**
	 * 结合域目录,SSID，获取封面文件<br/>
	 * 
	 * @param f
	 * @param Ssid
	 * @return
	 */
	public static File getCoverFile(final File f, final int Ssid) {
		return new File(getBookDirectory(f, Ssid), "Cover.jpg");
	}

	/**
	 * 通过制定的bookFolder、book来获取一个bookDirectory<br/>
	 * 
	 * @param folder
	 * @param book
	 * @return
	 */
	public static File getBookDirectory(final File folder, final Book book) {
		int book_id = book.ssid;
		return getBookDirectory(folder, book_id);
	}

	/**
	 * 通过默认域目录和book来获取一个bookDirectory<br/>
	 * 
	 * @param book
	 *            {@link Book}
	 * @return
	 */
	public static File getBookDirectory(final Book book) {
		return getBookDirectory(ConstantModule.homeFolder, book);
	}

	/**
	 * 通过制定的bookFolder、书籍ID来获取一个bookDirectory<br/>
	 * 
	 * @param folder
	 * @param book_id
	 * @return
	 */
	public static File getBookDirectory(final File folder, final int book_id) {
		// Rejects 0 and negative ids, so any caller passing an unset ssid fails here.
		if (book_id < 1)
			throw new IllegalArgumentException("ssid must >0");
		return new File(folder, String.valueOf(book_id));
	}

	/**
	 * 获取下载后书籍的文件夹
	 * 
	 * @param soid
	 * @return
	 */
	public static File getBookDirectory(final int soid) {
		return getBookDirectory(ConstantModule.homeFolder, soid);
	}

	/**
	 * Builds a VIEW intent for the file's URI and returns it only if an installed activity with
	 * the given class name can handle it. In that case the intent is pinned to an explicit
	 * component. Otherwise it returns null.
	 */
	private static Intent createIReaderIntent(final File books, Context ctx) {
		PackageManager pkgmt = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("file:///" + books.getAbsolutePath()));

		for (ResolveInfo info : pkgmt.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY)) {
			if (info.activityInfo.name
					.equals("com.chaozh.iReader.ui.activity.WelcomeActivity")) {
				ComponentName cn = new ComponentName("com.chaozh.iReaderFree",
						"com.chaozh.iReader.ui.activity.WelcomeActivity");
				intent.setComponent(cn);
				return intent;
			}
		}
		return null;
	}

	/**
	 * 将关键词转为sqlite可支持的模糊查询
	 * 
	 * @param kw
	 * @return
	 */
	public static String safeSqlLike(String kw) {
		// Each listed symbol becomes a space before trimming, so "C++ primer" becomes "C
		// primer". A null kw throws NullPointerException here.
		kw = kw.replaceAll("[" + ALL_SYMBOL + "]", " ").trim();
		// Runs of whitespace collapse into one SQL LIKE wildcard: "C   primer" becomes "C%primer",
		// and the method returns "%C%primer%".
		kw = kw.replaceAll("\\s+", "%");
		// A keyword made only of symbols or spaces is now empty and takes this branch.
		if (StringUtil.isEmpty(kw))
			return null;
		return "%" + kw + "%";
	}

}
