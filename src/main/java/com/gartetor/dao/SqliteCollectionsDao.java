/*
 * Stores channel subscriptions in one table whose rows are addressed by site_id, school_id and
 * owner together (KEY). The table has no unique constraint on these. Every read goes through
 * query, which maps columns in COLUMNS order onto RssCollectionsInfo and sorts by site_order, then
 * by insertion order. Writes build their values with initValues, so both must stay in step with
 * the column list. insertOrUpdate checks the key first and then updates or inserts, while
 * updateOrder and the read-offline setters change a single column of keyed rows.
 */
package com.gartetor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gartetor.document.RssCollectionsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The subscriptions ("my channels") of each user at each school, in t_collections. The guest's
 * rows have the owner "guest".
 */
public class SqliteCollectionsDao {

	private static final String TABLE_NAME = "t_collections";
	/**
	 * Order matters: query reads each column by its index in this array. A new column must be
	 * added at the same place here, in the table and in both mapping methods.
	 */
	private static final String[] COLUMNS = { "site_id", "site_name", "cover", "resource_type", "cata_id", "available", "url", "focus",
			"need_login", "need_regist", "account_id", "use_client_tool", "date", "last_update", "site_order", "read_offline", "owner", "school_id" };
	/**
	 * Every keyed statement passes its three values in this order: site id, school id as text,
	 * owner.
	 */
	private static final String KEY = "site_id = ? and school_id = ? and owner = ?";
	/**
	 * Rows with equal site_order keep the order they were inserted in, through rowid.
	 */
	private static final String ORDER = "site_order, rowid";

	private static SqliteCollectionsDao mInstance;
	private SQLiteOpenHelper mHelper;

	private SqliteCollectionsDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "collections.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + TABLE_NAME + " (site_id text, site_name text, cover text, resource_type integer, cata_id text,"
						+ " available integer, url text, focus integer, need_login integer, need_regist integer, account_id integer,"
						+ " use_client_tool integer, date text, last_update integer, site_order integer, read_offline integer, owner text, school_id integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized SqliteCollectionsDao getInstance(Context context) {
		if (mInstance == null) {
			// Only the application Context is kept, so the shared instance does not hold on to the
			// caller's Context.
			mInstance = new SqliteCollectionsDao(context.getApplicationContext());
		}
		return mInstance;
	}

	public RssCollectionsInfo getSiteInfo(String siteId, int schoolId, String owner) {
		List<RssCollectionsInfo> list = query(KEY, siteId, String.valueOf(schoolId), owner);
		// If a key occurs more than once, only the first match by site_order is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<RssCollectionsInfo> getAll() {
		// Every school and every owner, merged into one ordered list.
		return query(null);
	}

	public List<RssCollectionsInfo> getByOwner(int schoolId, String owner) {
		return query("school_id = ? and owner = ?", String.valueOf(schoolId), owner);
	}

	public List<RssCollectionsInfo> getGuestCollections(int schoolId) {
		return getByOwner(schoolId, "guest");
	}

	public List<RssCollectionsInfo> getByTypeAndOwner(int[] types, int schoolId, String owner) {
		List<RssCollectionsInfo> result = new ArrayList<RssCollectionsInfo>();
		// Filtering by type is done in memory after the keyed query, so the result keeps the
		// site_order sorting. An empty types array gives an empty list.
		for (RssCollectionsInfo info : getByOwner(schoolId, owner)) {
			if (Arrays.stream(types).anyMatch(t -> t == info.getResourceType())) {
				result.add(info);
			}
		}
		return result;
	}

	public List<RssCollectionsInfo> getGuestCollectionsByType(int[] types, int schoolId) {
		return getByTypeAndOwner(types, schoolId, "guest");
	}

	public boolean insert(RssCollectionsInfo info) {
		// insert returns the new rowid, or -1 on failure. It does not look for an existing row
		// with the same key; insertOrUpdate does.
		return mHelper.getWritableDatabase().insert(TABLE_NAME, null, initValues(info)) > 0;
	}

	public boolean insertOrUpdate(RssCollectionsInfo info) {
		// Passing info as both arguments rewrites the matching row with its own values.
		if (getSiteInfo(info.getSiteId(), info.getSchoolId(), info.getOwner()) != null) {
			return update(info, info);
		}
		return insert(info);
	}

	/**
	 * Replaces the row of oldInfo (same site, school and owner) with newInfo's values.
	 */
	public boolean update(RssCollectionsInfo oldInfo, RssCollectionsInfo newInfo) {
		// initValues also writes site_id, school_id and owner, so a newInfo with a different key
		// moves the row to that key. Returns false when no row matched oldInfo's key.
		return mHelper.getWritableDatabase().update(TABLE_NAME, initValues(newInfo), KEY,
				new String[] { oldInfo.getSiteId(), String.valueOf(oldInfo.getSchoolId()), oldInfo.getOwner() }) > 0;
	}

	public boolean delete(String siteId, int schoolId, String owner) {
		return mHelper.getWritableDatabase().delete(TABLE_NAME, KEY, new String[] { siteId, String.valueOf(schoolId), owner }) > 0;
	}

	/**
	 * The fixed channels (ids starting with fixed_site_id) are added again by each load.
	 */
	public void deleteFixedCollections() {
		// LIKE with a trailing % matches every site_id beginning with fixed_site_id, across all
		// schools and owners.
		mHelper.getWritableDatabase().delete(TABLE_NAME, "site_id like ?", new String[] { "fixed_site_id%" });
	}

	/**
	 * Saves the given order: each site takes its index in siteIds.
	 */
	public void updateOrder(List<String> siteIds, int schoolId, String owner) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Example: [a, b, c] gives a 0, b 1 and c 2. Ids without a row are skipped without error,
		// and sites missing from the list keep their old site_order.
		for (int i = 0; i < siteIds.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("site_order", i);
			db.update(TABLE_NAME, values, KEY, new String[] { siteIds.get(i), String.valueOf(schoolId), owner });
		}
	}

	public void updateToReadOffLine(int schoolId, String owner, String siteId) {
		setReadOffline(schoolId, owner, siteId, 1);
	}

	public void resetReadOffLine(int schoolId, String owner, String siteId) {
		setReadOffline(schoolId, owner, siteId, 0);
	}

	/**
	 * read_offline holds 1 or 0, set through the two public wrappers. A key with no row changes
	 * nothing.
	 */
	private void setReadOffline(int schoolId, String owner, String siteId, int readOffline) {
		ContentValues values = new ContentValues();
		values.put("read_offline", readOffline);
		mHelper.getWritableDatabase().update(TABLE_NAME, values, KEY, new String[] { siteId, String.valueOf(schoolId), owner });
	}

	private List<RssCollectionsInfo> query(String selection, String... args) {
		List<RssCollectionsInfo> result = new ArrayList<RssCollectionsInfo>();
		// An empty varargs array is passed as null, because a null selection takes no arguments.
		Cursor c = mHelper.getReadableDatabase().query(TABLE_NAME, COLUMNS, selection, args.length == 0 ? null : args, null, null, ORDER);
		while (c.moveToNext()) {
			RssCollectionsInfo info = new RssCollectionsInfo();
			info.setSiteId(c.getString(0));
			info.setSiteName(c.getString(1));
			info.setCover(c.getString(2));
			info.setResourceType(c.getInt(3));
			info.setCataId(c.getString(4));
			info.setAvailable(c.getInt(5));
			info.setUrl(c.getString(6));
			info.setFocus(c.getInt(7));
			info.setNeedLogin(c.getInt(8));
			info.setNeedRegist(c.getInt(9));
			info.setAccountId(c.getInt(10));
			info.setUseClientTool(c.getInt(11));
			info.setDate(c.getString(12));
			info.setLastUpdate(c.getInt(13));
			info.setOrder(c.getInt(14));
			info.setReadOffline(c.getInt(15));
			info.setOwner(c.getString(16));
			info.setSchoolId(c.getInt(17));
			result.add(info);
		}
		c.close();
		return result;
	}

	/**
	 * Every column is written, including the key columns, so an update rewrites the whole row.
	 */
	private ContentValues initValues(RssCollectionsInfo info) {
		ContentValues values = new ContentValues();
		values.put("site_id", info.getSiteId());
		values.put("site_name", info.getSiteName());
		values.put("cover", info.getCover());
		values.put("resource_type", info.getResourceType());
		values.put("cata_id", info.getCataId());
		values.put("available", info.getAvailable());
		values.put("url", info.getUrl());
		values.put("focus", info.getFocus());
		values.put("need_login", info.getNeedLogin());
		values.put("need_regist", info.getNeedRegist());
		values.put("account_id", info.getAccountId());
		values.put("use_client_tool", info.getUseClientTool());
		values.put("date", info.getDate());
		values.put("last_update", info.getLastUpdate());
		values.put("site_order", info.getOrder());
		values.put("read_offline", info.getReadOffline());
		values.put("owner", info.getOwner());
		values.put("school_id", info.getSchoolId());
		return values;
	}
}
