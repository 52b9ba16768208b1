/*
 * Serves the book, shelf and recent tables through content URIs under
 * ConstantModule.provider_package_name. onCreate registers each PATHS row with its index as the
 * match code, so match turns a URI back into its row. Column 1 of a row is the table or join that
 * queries read. Column 2 is the single table that insert, update and delete write. For item URIs
 * the last column names the key column: where and args then put that column's condition and the
 * decoded last path segment in front of the caller's selection. Successful inserts and every
 * update or delete notify observers of the URI used, and query cursors watch that same URI.
 */
package com.elnoren.other.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.elnoren.other.dao.DbDescription.T_Books;
import com.elnoren.other.dao.DbDescription.T_Classifys;
import com.elnoren.other.dao.DbDescription.T_Recent;
import com.elnoren.other.dao.DbDescription.T_Shelf;
import com.elnoren.other.util.ConstantModule;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 图书、书架、最近阅读的数据提供者（ConstantModule中的各个URI）
 */
public class BookProvider extends ContentProvider {

	/**
	 * Inner join, so a shelf row appears only if a book row shares its _id.
	 */
	private static final String SHELF_JOIN = "t_shelf JOIN t_books ON t_shelf._id = t_books._id";
	/**
	 * Left join keeps recent rows that have no matching book row; their book columns come back
	 * null.
	 */
	private static final String RECENT_JOIN = "t_recent LEFT JOIN t_books ON t_recent.ssid = t_books._id";

	/** 路径、查询的表、写入的表、路径末段对应的列 */
	private static final String[][] PATHS = {
		{"books", T_Books.TABLE_NAME, T_Books.TABLE_NAME, null},
		{"book/#", T_Books.TABLE_NAME, T_Books.TABLE_NAME, T_Books.SSID},
		{"bookpath/*", T_Books.TABLE_NAME, T_Books.TABLE_NAME, T_Books.BOOK_PATH},
		{"shelf/books", SHELF_JOIN, T_Shelf.TABLE_NAME, null},
		{"shelf/book/#", SHELF_JOIN, T_Shelf.TABLE_NAME, "t_shelf._id"},
		{"shelf/simple/books", T_Shelf.TABLE_NAME, T_Shelf.TABLE_NAME, null},
		{"shelf/simple/book/#", T_Shelf.TABLE_NAME, T_Shelf.TABLE_NAME, T_Shelf.SSID},
		{"recent/books", RECENT_JOIN, T_Recent.TABLE_NAME, null},
	};

	/**
	 * Match codes are indexes into PATHS; an unregistered URI gives UriMatcher.NO_MATCH (-1).
	 */
	private UriMatcher mMatcher;
	private DbHelper mHelper;

	@Override
	public boolean onCreate() {
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		for (int i = 0; i < PATHS.length; i++) {
			mMatcher.addURI(ConstantModule.provider_package_name, PATHS[i][0], i);
		}
		mHelper = new DbHelper(getContext());
		return true;
	}

	private String[] match(Uri uri) {
		int code = mMatcher.match(uri);
		// NO_MATCH is negative, so an unknown URI fails here before the database is touched.
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return PATHS[code];
	}

	/**
	 * Example: an item URI whose key column is t_shelf._id, with selection x=?, gives
	 * t_shelf._id=? AND (x=?). An empty selection gives just t_shelf._id=?. Collection URIs pass
	 * the selection through unchanged.
	 */
	private String where(String[] path, String selection) {
		if (path[3] == null) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? path[3] + "=?" : path[3] + "=? AND (" + selection + ")";
	}

	/**
	 * Builds arguments to match where: the key comes first because its placeholder comes first.
	 * Example: shelf/book/5 with args {"a"} gives {"5","a"}, and null args give {"5"}.
	 */
	private String[] args(String[] path, Uri uri, String[] selectionArgs) {
		if (path[3] == null) {
			return selectionArgs;
		}
		// The encoded path is used so that an escaped slash inside the key is not taken for the
		// last separator.
		String raw = uri.getEncodedPath();
		String key = raw.substring(raw.lastIndexOf('/') + 1);
		try {
			// 路径以URLEncoder编码，"+"表示空格
			key = URLDecoder.decode(key, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// On failure the key stays in its encoded form.
			e.printStackTrace();
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] result = new String[n + 1];
		result[0] = key;
		for (int i = 0; i < n; i++) {
			result[i + 1] = selectionArgs[i];
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] path = match(uri);
		Cursor cursor = mHelper.getReadableDatabase().query(path[1], projection, where(path, selection),
				args(path, uri, selectionArgs), null, null, sortOrder);
		// Observers match by URI and its descendants, so a write notified on a different path does
		// not refresh this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts always go to the base table from column 2, even through a join or item URI; the
		// key segment of an item URI is not used here.
		long id = mHelper.getWritableDatabase().insert(match(uri)[2], null, values);
		// SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no
		// notification is sent.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// The new row id is appended to the URI the caller used.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] path = match(uri);
		// Join URIs still update only their base table, with the key condition added for item
		// URIs.
		int count = mHelper.getWritableDatabase().update(path[2], values, where(path, selection), args(path, uri, selectionArgs));
		// Notifies even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] path = match(uri);
		int count = mHelper.getWritableDatabase().delete(path[2], where(path, selection), args(path, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * 数据库的创建（表结构见DbDescription）
	 */
	static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, DbDescription.DBName, null, DbDescription.CURRENT_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + T_Books.TABLE_NAME + " (_id INTEGER PRIMARY KEY, title TEXT, author TEXT, publisher TEXT, "
					+ "publishdate TEXT, subject TEXT, pageNum INTEGER, startPage INTEGER, bookType INTEGER, bookPath TEXT)");
			// Column names and type clauses come from parallel arrays, and each type is appended
			// directly after its name, so every TYPES entry must start with its own space.
			StringBuilder shelf = new StringBuilder("CREATE TABLE " + T_Shelf.TABLE_NAME + " (");
			for (int i = 0; i < T_Shelf.COLUMNS.length; i++) {
				shelf.append(i == 0 ? "" : ", ").append(T_Shelf.COLUMNS[i]).append(T_Shelf.TYPES[i]);
			}
			db.execSQL(shelf.append(")").toString());
			db.execSQL("CREATE TABLE " + T_Recent.TABLE_NAME + " (ssid INTEGER PRIMARY KEY, pageType INTEGER, fromType INTEGER, "
					+ "insertTime INTEGER, updateTime INTEGER, pageNo INTEGER, extInfo TEXT)");
			db.execSQL("CREATE TABLE " + T_Classifys.TABLE_NAME + " (_id INTEGER PRIMARY KEY, name TEXT, type INTEGER, "
					+ "orderBy INTEGER, uuid TEXT, insertTime INTEGER, updateTime INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
