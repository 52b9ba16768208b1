/*
 * Runs one cloud operation per intent on the IntentService worker thread, chosen by the int extra
 * "operation". Each branch takes the ssid, user name and book type from the intent and talks to
 * the server through call or DownloadData. It stores results in note files, the bookmark table or
 * share_records, and reports them with CLOUD_NOTIFY local broadcasts told apart by their extras.
 * Any exception ends the operation silently and skips its later steps.
 */
package com.elnoren;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.util.DownloadData;
import com.elnoren.util.UsersDbHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * 云笔记：打开书时取回云端的笔记与书签（1），关书及存笔记后上传（2、3），查共享了笔记的用户（4），
 * 共享自己的笔记（5），取别人的笔记（6），查自己的共享状态（7）。结果以 CLOUD_NOTIFY 广播告诉阅读界面。
 */
public class CloudService extends IntentService {
	public static final String CLOUD_NOTIFY = "android.intent.action.CLOUD_NOTIFY";

	public CloudService() {
		super("CloudService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String ssid = intent.getStringExtra("ssid");
		String userName = intent.getStringExtra("user_name");
		int bookType = intent.getIntExtra("book_type", 0);
		// True for three book_type values; those books keep notes in two files, kind txt in
		// <ssid>_txt.ann and kind ann in <ssid>.ann, while other books only have <ssid>.ann.
		boolean pdf = bookType == 51 || bookType == 2 || bookType == 100;
		try {
			switch (intent.getIntExtra("operation", 0)) {
			case 1: {
				File noteDir = new File(intent.getStringExtra("user_root_dir"), "note");
				Intent notify = new Intent(CLOUD_NOTIFY);
				// Own notes are downloaded only when the local file is empty or missing; |= still
				// runs the second fetch after a success, so got is true if either fetch reported
				// true.
				boolean got = fetchNote(intent, userName, ssid, "ann", new File(noteDir, ssid + ".ann"), false);
				if (pdf) {
					got |= fetchNote(intent, userName, ssid, "txt", new File(noteDir, ssid + "_txt.ann"), false);
					notify.putExtra("note_file", new File(noteDir, ssid + "_txt.ann").getAbsolutePath());
					notify.putExtra("note_ex_file", new File(noteDir, ssid + ".ann").getAbsolutePath());
				} else {
					notify.putExtra("note_file", new File(noteDir, ssid + ".ann").getAbsolutePath());
				}
				if (got) {
					// dshare 0 marks the user's own notes, and 1 marks another user's notes in
					// operation 6; this broadcast carries no cloud_notify_type.
					notify(notify.putExtra("dshare", 0));
				}
				// Runs whether or not a note was fetched; type 1 goes out only if at least one
				// bookmark was inserted.
				if (fetchBookmarks(intent, userName, ssid)) {
					notify(new Intent(CLOUD_NOTIFY).putExtra("cloud_notify_type", 1));
				}
				break;
			}
			case 2:
			case 3: {
				File noteDir = new File(intent.getStringExtra("user_root_dir"), "note");
				// Each flag defaults to 1, so an intent without them uploads everything; for ssid
				// 123 on a pdf book, 123_txt.ann goes up as kind txt and 123.ann as kind ann.
				if (intent.getIntExtra("up_note", 1) == 1) {
					upload(intent, "note", userName, ssid, pdf ? "txt" : "ann", new File(noteDir, ssid + (pdf ? "_txt.ann" : ".ann")));
				}
				if (pdf && intent.getIntExtra("up_oldnote", 1) == 1) {
					upload(intent, "note", userName, ssid, "ann", new File(noteDir, ssid + ".ann"));
				}
				if (intent.getIntExtra("up_bookmark", 1) == 1) {
					uploadBookmarks(intent, userName, ssid);
				}
				break;
			}
			case 4: {
				JSONObject reply = call(intent, "sharers", "ssid=" + enc(ssid), null);
				notify(new Intent(CLOUD_NOTIFY).putExtra("cloud_notify_type", 2).putExtra("share_list",
						reply.getJSONObject("msg").getJSONArray("list").toString()));
				break;
			}
			case 5: {
				int share = intent.getIntExtra("share", 0);
				// An empty body still makes call send a POST; the local status is saved only after
				// the server accepts it, because call throws otherwise.
				call(intent, "share", "user=" + enc(userName) + "&ssid=" + enc(ssid) + "&share=" + share, new byte[0]);
				saveShareStatus(userName, ssid, share);
				notify(new Intent(CLOUD_NOTIFY).putExtra("cloud_notify_type", 5).putExtra("share_status", share));
				break;
			}
			case 6: {
				String queryUser = intent.getStringExtra("query_user_name");
				File shareDir = new File(intent.getStringExtra("share_dir"));
				// For ssid 123 and user u1 this gives 123_u1.ann, plus 123_u1_txt.ann for pdf
				// books; shared notes are downloaded every time, even when a local copy exists.
				File note = new File(shareDir, ssid + "_" + queryUser + ".ann");
				boolean got = fetchNote(intent, queryUser, ssid, "ann", note, true);
				Intent notify = new Intent(CLOUD_NOTIFY).putExtra("dshare", 1);
				if (pdf) {
					File txt = new File(shareDir, ssid + "_" + queryUser + "_txt.ann");
					got |= fetchNote(intent, queryUser, ssid, "txt", txt, true);
					notify.putExtra("note_file", txt.getAbsolutePath()).putExtra("note_ex_file", note.getAbsolutePath());
				} else {
					notify.putExtra("note_file", note.getAbsolutePath());
				}
				if (got) {
					notify(notify);
				}
				break;
			}
			case 7: {
				JSONObject reply = call(intent, "share", "user=" + enc(userName) + "&ssid=" + enc(ssid), null);
				int share = reply.getJSONObject("msg").getInt("share");
				saveShareStatus(userName, ssid, share);
				notify(new Intent(CLOUD_NOTIFY).putExtra("cloud_notify_type", 5).putExtra("share_status", share));
				break;
			}
			}
		} catch (Exception e) {
			// 云端不可用时本地照常阅读
		}
	}

	private void notify(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private String server(Intent intent) {
		String server = intent.getStringExtra("extra_cloud_svr");
		// A missing or empty extra_cloud_svr falls back to ConstantModule.cloudServer, so each
		// intent can name its own server.
		return server == null || server.length() == 0 ? ConstantModule.cloudServer : server;
	}

	private static String enc(String s) throws Exception {
		// Null becomes an empty value; UTF-8 form encoding turns "a b" into "a+b".
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** 取云端的笔记文件；不是别人的笔记时，只在本地还没有笔记时写入 */
	private boolean fetchNote(Intent intent, String user, String ssid, String kind, File file, boolean shared) throws Exception {
		// File.length is 0 for a missing file, so own notes are fetched only when no non-empty
		// local copy exists; shared notes skip this check.
		if (!shared && file.length() > 0) {
			return false;
		}
		file.getParentFile().mkdirs();
		return new DownloadData().download_save(server(intent) + "/note?user=" + enc(user) + "&ssid=" + enc(ssid) + "&kind=" + kind, file);
	}

	private void upload(Intent intent, String what, String user, String ssid, String kind, File file) throws Exception {
		if (file.isFile()) {
			call(intent, what, "user=" + enc(user) + "&ssid=" + enc(ssid) + "&kind=" + kind, read(file));
		}
	}

	/** 云端有而本地没有的书签加入本地，加入了返回 true */
	private boolean fetchBookmarks(Intent intent, String user, String ssid) throws Exception {
		JSONArray list = call(intent, "bookmarks", "user=" + enc(user) + "&ssid=" + enc(ssid), null)
				.getJSONObject("msg").getJSONArray("list");
		BookmarkMgrEx mgr = new BookmarkMgrEx(this);
		boolean added = false;
		for (int i = 0; i < list.length(); i++) {
			JSONObject bm = list.getJSONObject(i);
			// ssid must parse as an int, or NumberFormatException ends the operation; a
			// non-negative insert result counts as an insertion, and a missing record is passed as
			// an empty string.
			added |= mgr.insertNewBookmark(Integer.parseInt(ssid), bm.getString("title"), bm.getInt("pagetype"),
					bm.getInt("pageno"), bm.optString("record"), "") >= 0;
		}
		return added;
	}

	private void uploadBookmarks(Intent intent, String user, String ssid) throws Exception {
		JSONArray list = new JSONArray();
		Cursor c = new BookmarkMgrEx(this).getAllBookmark(Integer.parseInt(ssid));
		// Columns 1 to 4 are title, page type, page number and record; an empty cursor skips the
		// body, otherwise the loop repeats until moveToNext returns false.
		for (boolean more = c.getCount() > 0; more; more = c.moveToNext()) {
			list.put(new JSONObject().put("title", c.getString(1)).put("pagetype", c.getInt(2))
					.put("pageno", c.getInt(3)).put("record", c.getString(4)));
		}
		c.close();
		call(intent, "bookmarks", "user=" + enc(user) + "&ssid=" + enc(ssid), list.toString().getBytes("UTF-8"));
	}

	/** 共享状态记在用户库的 share_records 表 */
	private void saveShareStatus(String user, String ssid, int share) {
		SQLiteDatabase db = UsersDbHelper.getUserDBInstance();
		// Creating the table on demand, then deleting before inserting, keeps a single row per
		// ssid and user holding the latest status.
		db.execSQL("CREATE TABLE if not exists share_records (ssid TEXT, user_name TEXT, share INTEGER)");
		db.delete("share_records", "ssid=? and user_name=?", new String[] { ssid, user });
		ContentValues values = new ContentValues();
		values.put("ssid", ssid);
		values.put("user_name", user);
		values.put("share", share);
		db.insert("share_records", null, values);
	}

	/** 调云端接口：body 为空时 GET，否则 POST；回复为 {"result":1,"msg":{...}} */
	private JSONObject call(Intent intent, String what, String query, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server(intent) + "/" + what + "?" + query).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		// setDoOutput switches HttpURLConnection to POST; with a null body the request stays a
		// GET.
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		try {
			JSONObject reply = new JSONObject(new String(read(conn.getInputStream()), "UTF-8"));
			// A result other than 1 becomes an Exception carrying msg, so callers only get
			// successful replies; disconnect runs in both cases.
			if (reply.getInt("result") != 1) {
				throw new Exception(reply.optString("msg"));
			}
			return reply;
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static byte[] read(InputStream in) throws Exception {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
