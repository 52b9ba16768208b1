/*
 * Reads and writes school rows in t_schools through the singleton DbAdapter. Every read goes
 * through query, which maps each row to a SchoolInfo sorted by pinyin. get, exist and getInCity
 * build on query, and insertOrUpdate uses exist to choose between update and insert.
 */
package com.gartetor.school.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gartetor.school.dao.DbDescription.T_Schools;
import com.gartetor.school.document.SchoolInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes school rows in t_schools through the shared DbAdapter.
 */
public class SqliteSchoolsDao {

	private static SqliteSchoolsDao mInstance;
	private DbAdapter mDbAdapter;

	private SqliteSchoolsDao(Context context) {
		mDbAdapter = DbAdapter.getInstance(context);
	}

	/**
	 * Synchronized lazy singleton. Only the first caller's context is used, and it is reduced to
	 * the application context.
	 */
	public static synchronized SqliteSchoolsDao getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SqliteSchoolsDao(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public SchoolInfo get(int id) {
		// If several rows ever share the id, the first in pinyin order is returned.
		List<SchoolInfo> result = query(T_Schools.ID + " = ?", new String[] { String.valueOf(id) });
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * The schools of one city, or all schools when cityId is -1, in pinyin order.
	 */
	public List<SchoolInfo> getInCity(int cityId) {
		// Passing null selection and args selects every row, which is how -1 means all schools.
		return cityId == -1 ? query(null, null) : query(T_Schools.CITY_ID + " = ?", new String[] { String.valueOf(cityId) });
	}

	private List<SchoolInfo> query(String selection, String[] args) {
		List<SchoolInfo> result = new ArrayList<SchoolInfo>();
		// Every column is read, and PINYIN sets the order of the rows returned.
		Cursor cursor = mDbAdapter.getReadableDatabase().query(T_Schools.TABLE_NAME, null, selection, args, null, null, T_Schools.PINYIN);
		while (cursor.moveToNext()) {
			// Arguments must follow the SchoolInfo constructor's order. The two pinyin columns are
			// not taken by it, so they are set just below.
			SchoolInfo info = new SchoolInfo(cursor.getInt(cursor.getColumnIndex(T_Schools.ID)),
					cursor.getString(cursor.getColumnIndex(T_Schools.NAME)),
					cursor.getString(cursor.getColumnIndex(T_Schools.LOGO)),
					cursor.getString(cursor.getColumnIndex(T_Schools.OPACURL)),
					cursor.getString(cursor.getColumnIndex(T_Schools.DOMAIN)),
					cursor.getInt(cursor.getColumnIndex(T_Schools.AREA_ID)),
					cursor.getInt(cursor.getColumnIndex(T_Schools.CITY_ID)),
					cursor.getString(cursor.getColumnIndex(T_Schools.USERNAME_NOTE)),
					cursor.getString(cursor.getColumnIndex(T_Schools.PASSWORD_NOTE)),
					cursor.getString(cursor.getColumnIndex(T_Schools.LOGIN_NOTE)),
					cursor.getString(cursor.getColumnIndex(T_Schools.EXTEND_FIELD)));
			// SelectSchoolActivity's filter reads this value; without it, pinyin search would
			// match nothing.
			info.setPinyin(cursor.getString(cursor.getColumnIndex(T_Schools.PINYIN)));
			info.setSimPin(cursor.getString(cursor.getColumnIndex(T_Schools.PINYIN_SHORT)));
			result.add(info);
		}
		cursor.close();
		return result;
	}

	/**
	 * Goes through get, so each check reads and builds a full row.
	 */
	public boolean exist(int id) {
		return get(id) != null;
	}

	/**
	 * Picks update or insert by school id, so repeated saves keep one row per id.
	 */
	public boolean insertOrUpdate(SchoolInfo info) {
		SQLiteDatabase db = mDbAdapter.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(T_Schools.ID, info.getId());
		values.put(T_Schools.NAME, info.getName());
		values.put(T_Schools.LOGO, info.getLogo());
		values.put(T_Schools.OPACURL, info.getOpacUrl());
		values.put(T_Schools.DOMAIN, info.getDomain());
		values.put(T_Schools.AREA_ID, info.getAreaId());
		values.put(T_Schools.CITY_ID, info.getCityId());
		values.put(T_Schools.USERNAME_NOTE, info.getUsernameNote());
		values.put(T_Schools.PASSWORD_NOTE, info.getPasswordNote());
		values.put(T_Schools.LOGIN_NOTE, info.getLoginNote());
		values.put(T_Schools.EXTEND_FIELD, info.getExtendfield());
		values.put(T_Schools.PINYIN, info.getPinyin());
		values.put(T_Schools.PINYIN_SHORT, info.getSimPin());
		// Returns true when update changed at least one row, or when insert returned a row id
		// above 0. SQLite's insert gives -1 on failure.
		if (exist(info.getId())) {
			return db.update(T_Schools.TABLE_NAME, values, T_Schools.ID + " = ?", new String[] { String.valueOf(info.getId()) }) > 0;
		}
		return db.insert(T_Schools.TABLE_NAME, null, values) > 0;
	}
}
