/*
 * Reports usage events to a statistics address and logs them. Each public on… method calls event
 * with a fixed event name, and for the two video events the video id as info. event logs the pair,
 * fills the address template with the URL-encoded package name, the name and the encoded info, and
 * queues the request on one background thread. onPause and onResume only log. The mutable template
 * and the executor are shared by every caller.
 */
package com.gartetor.util;

import android.content.Context;

import com.elnoren.other.util.ConstantModule;

import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 使用统计：每个事件以 ELNOREN_STATISTICS 报告给服务器，返回内容不用。
 */
public class StatWrapper {

	private static final String TAG = "StatWrapper";

	/** 统计地址：appid, funName, info */
	public static String ELNOREN_STATISTICS = "http://mc.m.service.example/tong.jsp?appid=%s&funName=%s&info=%s";

	/**
	 * A single worker thread runs queued requests one at a time, in the order the events were
	 * raised, so a caller never waits on the network.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * info must not be null, because it goes straight to URLEncoder.encode; funName is inserted
	 * unencoded, so it must already be safe in a query string.
	 */
	private static void event(String funName, String info) {
		L.i(TAG, funName + " " + info);
		// The template is public and not final, so setting it to null turns sending off while the
		// log line above still appears.
		if (ELNOREN_STATISTICS == null) {
			return;
		}
		try {
			// For example, event("AddOpds", "") fills the three %s in order: appid is the encoded
			// package name, funName is AddOpds, and info is empty. String.valueOf turns a null
			// package name into the text "null" instead of throwing.
			executor.execute(new EventRunnable(String.format(ELNOREN_STATISTICS,
					URLEncoder.encode(String.valueOf(ConstantModule.packageName), "UTF-8"), funName,
					URLEncoder.encode(info, "UTF-8"))));
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is reached only
			// in theory; the event is then dropped after logging.
			L.e(TAG, e.toString());
		}
	}

	/** 界面切换只记入日志 */
	public static void onPause(Context context) {
		// The simple class name, such as the activity's own name, is all that is recorded.
		L.i(TAG, "pause " + context.getClass().getSimpleName());
	}

	public static void onResume(Context context) {
		L.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	/**
	 * The video id travels as info, so it is URL-encoded before sending.
	 */
	public static void onOpenCourseShowVideo(String videoId) {
		event("OpenCourseShowVideo", videoId);
	}

	public static void onOpenCourseDownloadVideo(String videoId) {
		event("OpenCourseDownloadVideo", videoId);
	}

	/**
	 * Every event that takes a Context sends an empty info, so the request carries only the event
	 * name.
	 */
	public static void onAddOpds(Context context) {
		event("AddOpds", "");
	}

	public static void onAddSubscribe(Context context) {
		event("AddSubscribe", "");
	}

	public static void onAnnoBrush(Context context) {
		event("AnnoBrush", "");
	}

	public static void onAnnoChangeColor(Context context) {
		event("AnnoChangeColor", "");
	}

	public static void onAnnoChangeLine(Context context) {
		event("AnnoChangeLine", "");
	}

	public static void onAnnoHighlight(Context context) {
		event("AnnoHighlight", "");
	}

	public static void onAnnoLiberaline(Context context) {
		event("AnnoLiberaline", "");
	}

	public static void onAnnoLine(Context context) {
		event("AnnoLine", "");
	}

	public static void onAnnoList(Context context) {
		event("AnnoList", "");
	}

	public static void onAnnoNote(Context context) {
		event("AnnoNote", "");
	}

	public static void onAnnohLink(Context context) {
		event("AnnohLink", "");
	}

	public static void onAtUs(Context context) {
		event("AtUs", "");
	}

	public static void onCallUs(Context context) {
		event("CallUs", "");
	}

	public static void onChangeAccountInfo(Context context) {
		event("ChangeAccountInfo", "");
	}

	public static void onChangeLightness(Context context) {
		event("ChangeLightness", "");
	}

	public static void onChangeThemeStyle(Context context) {
		event("ChangeThemeStyle", "");
	}

	public static void onCheckUpdate(Context context) {
		event("CheckUpdate", "");
	}

	public static void onClearCache(Context context) {
		event("ClearCache", "");
	}

	public static void onDownloadBook(Context context) {
		event("DownloadBook", "");
	}

	public static void onEditSubscribe(Context context) {
		event("EditSubscribe", "");
	}

	public static void onEmailUs(Context context) {
		event("EmailUs", "");
	}

	public static void onOpenBindAccount(Context context) {
		event("OpenBindAccount", "");
	}

	public static void onOpenBookShelf(Context context) {
		event("OpenBookShelf", "");
	}

	public static void onOpenBorrowInfo(Context context) {
		event("OpenBorrowInfo", "");
	}

	public static void onOpenRssFavorite(Context context) {
		event("OpenRssFavorite", "");
	}

	public static void onOpenScanHistory(Context context) {
		event("OpenScanHistory", "");
	}

	public static void onOpenSharedAnno(Context context) {
		event("OpenSharedAnno", "");
	}

	public static void onReadBookOnLine(Context context) {
		event("ReadBookOnLine", "");
	}

	public static void onReadDissOnLine(Context context) {
		event("ReadDissOnLine", "");
	}

	public static void onReadEpub(Context context) {
		event("ReadEpub", "");
	}

	public static void onReadJournalOnLine(Context context) {
		event("ReadJournalOnLine", "");
	}

	public static void onReadNewspaperOnLine(Context context) {
		event("ReadNewspaperOnLine", "");
	}

	public static void onReadPdf(Context context) {
		event("ReadPdf", "");
	}

	public static void onReadPdg(Context context) {
		event("ReadPdg", "");
	}

	public static void onReadTxt(Context context) {
		event("ReadTxt", "");
	}

	public static void onRemoveOpds(Context context) {
		event("RemoveOpds", "");
	}

	public static void onShareAnno(Context context) {
		event("ShareAnno", "");
	}

	public static void onStartApplication(Context context) {
		event("StartApplication", "");
	}

	public static void onSubmitSuggestion(Context context) {
		event("SubmitSuggestion", "");
	}

	public static void onUnbindRenRen(Context context) {
		event("UnbindRenRen", "");
	}

	public static void onUnbindSinaWeibo(Context context) {
		event("UnbindSinaWeibo", "");
	}

	public static void onUnbindTencentWeibo(Context context) {
		event("UnbindTencentWeibo", "");
	}

	public static void onUseBookMark(Context context) {
		event("UseBookMark", "");
	}

	public static void onUseSubscribe(Context context) {
		event("UseSubscribe", "");
	}

	/**
	 * Login and logout are separate event names; neither sends any account detail, since info
	 * stays empty.
	 */
	public static void onUserLogin(Context context) {
		event("UserLogin", "");
	}

	public static void onUserLogout(Context context) {
		event("UserLogout", "");
	}
}
