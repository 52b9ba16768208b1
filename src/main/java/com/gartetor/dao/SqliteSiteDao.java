/*
 * Keeps the items of every channel in one database file, with each channel in its own table,
 * created when an instance for it is made. Reads map columns through MAPPER in COLUMNS order, and
 * writes go through initValues. insertOrUpdate refreshes an item's content while keeping its list
 * of readers, and updateReadUsers appends a username to that list. The static helper must exist
 * before the constructor runs; getInstance creates it first.
 */
package com.gartetor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.gartetor.document.RssSiteInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one channel (site), newest first, in a table of its own named after the channel's
 * uuid; the article is kept once it has been read or downloaded for offline reading.
 */
public class SqliteSiteDao extends SqliteSupport {

	private static final String[] COLUMNS = { "id", "title", "cover", "insert_time", "pub_date", "abstracts", "resource_type",
			"source", "source_url", "article", "article_link", "already_readed_users" };

	/**
	 * Shared by the instances of all channels. Its onCreate makes no table, because each channel's
	 * table is created by the constructor.
	 */
	private static SQLiteOpenHelper mHelper;
	private String tableName;

	private static final RowMapper<RssSiteInfo> MAPPER = new RowMapper<RssSiteInfo>() {
		@Override
		public RssSiteInfo mapRow(Cursor c) {
			RssSiteInfo info = new RssSiteInfo();
			info.setId(c.getString(0));
			info.setTitle(c.getString(1));
			info.setCover(c.getString(2));
			info.setInsertTime(c.getLong(3));
			info.setPubData(c.getString(4));
			info.setAbstracts(c.getString(5));
			info.setResourceType(c.getInt(6));
			info.setSource(c.getString(7));
			info.setSourceUrl(c.getString(8));
			info.setArticle(c.getString(9));
			info.setArticleLink(c.getString(10));
			info.setAlreadyReadedUsers(c.getString(11));
			return info;
		}
	};

	private SqliteSiteDao(String channelUuid) {
		// The name is built into SQL text, so only letters, digits and underscores are kept.
		// Example: uuid "ab-12.x" gives t_site_ab_12_x, and a null uuid gives t_site_null.
		tableName = "t_site_" + String.valueOf(channelUuid).replaceAll("[^A-Za-z0-9_]", "_");
		// Runs for every new instance. Because of "if not exists", it does nothing once the table
		// is there.
		mHelper.getWritableDatabase().execSQL("create table if not exists " + tableName + " (" + String.join(",", COLUMNS)
				+ ", primary key(id))");
	}

	public static synchronized SqliteSiteDao getInstance(Context context, String channelUuid) {
		if (mHelper == null) {
			mHelper = new SQLiteOpenHelper(context.getApplicationContext(), "sites.sqlite", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return new SqliteSiteDao(channelUuid);
	}

	public RssSiteInfo getSiteInfo(String id) {
		return get(mHelper.getReadableDatabase().query(tableName, COLUMNS, "id = ?", new String[] { id }, null, null, null), MAPPER);
	}

	public boolean exist(String id) {
		return exist(mHelper.getReadableDatabase().query(tableName, COLUMNS, "id = ?", new String[] { id }, null, null, null));
	}

	/** One page (1-based) of the stored items, newest first. */
	public List<RssSiteInfo> getSiteInfos(int pageNo, int pageSize) {
		// Example: pageNo 3 and pageSize 20 give the limit "40,20", which is rows 41 to 60. Rows
		// with equal pub_date are ordered by insert_time.
		return query(new ArrayList<RssSiteInfo>(), mHelper.getReadableDatabase().query(tableName, COLUMNS, null, null, null, null,
				"pub_date desc, insert_time desc", (pageNo - 1) * pageSize + "," + pageSize), MAPPER);
	}

	public int getCount() {
		Cursor c = mHelper.getReadableDatabase().rawQuery("select count(*) from " + tableName, null);
		try {
			// count(*) on an empty table still yields one row holding 0; the fallback covers a
			// cursor with no row.
			return c.moveToNext() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public boolean insert(RssSiteInfo info) {
		// Fails with -1 when the id is already stored, because id is the primary key.
		return mHelper.getWritableDatabase().insert(tableName, null, initValues(info)) != -1;
	}

	/** Keeps the readers of a row that is already stored. */
	public boolean insertOrUpdate(RssSiteInfo info) {
		if (info == null) {
			return false;
		}
		RssSiteInfo old = getSiteInfo(info.getId());
		if (old == null) {
			return insert(info);
		}
		// The caller's info takes the stored readers, so refreshing an item does not reset who has
		// read it.
		info.setAlreadyReadedUsers(old.getAlreadyReadedUsers());
		return mHelper.getWritableDatabase().update(tableName, initValues(info), "id = ?", new String[] { info.getId() }) > 0;
	}

	public void updateReadUsers(String id, String username) {
		RssSiteInfo info = getSiteInfo(id);
		// An unknown id changes nothing.
		if (info != null) {
			String users = info.getAlreadyReadedUsers();
			ContentValues values = new ContentValues();
			// Example: stored "u1" with user u2 becomes "u1,u2". An empty or null list becomes
			// just the username.
			values.put("already_readed_users", users == null || users.isEmpty() ? username : users + "," + username);
			mHelper.getWritableDatabase().update(tableName, values, "id = ?", new String[] { id });
		}
	}

	public void deleteAll() {
		// Empties this channel's table but keeps it, so the instance stays usable.
		mHelper.getWritableDatabase().delete(tableName, null, null);
	}

	private ContentValues initValues(RssSiteInfo info) {
		ContentValues values = new ContentValues();
		values.put("id", info.getId());
		values.put("title", info.getTitle());
		values.put("cover", info.getCover());
		values.put("insert_time", info.getInsertTime());
		values.put("pub_date", info.getPubData());
		values.put("abstracts", info.getAbstracts());
		values.put("resource_type", info.getResourceType());
		values.put("source", info.getSource());
		values.put("source_url", info.getSourceUrl());
		values.put("article", info.getArticle());
		values.put("article_link", info.getArticleLink());
		values.put("already_readed_users", info.getAlreadyReadedUsers());
		return values;
	}
}
