/*
 * Reads and writes city rows in t_citys through the singleton DbAdapter. The DAO is itself a
 * lazily created singleton built from the application context.
 */
package com.gartetor.school.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gartetor.school.dao.DbDescription.T_Citys;
import com.gartetor.school.document.CityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads city rows from t_citys through the shared DbAdapter.
 */
public class SqliteCitysDao {

	private static SqliteCitysDao mInstance;
	private DbAdapter mDbAdapter;

	private SqliteCitysDao(Context context) {
		mDbAdapter = DbAdapter.getInstance(context);
	}

	/**
	 * Synchronized so concurrent first calls cannot build two instances. Only the first caller's
	 * context is ever used.
	 */
	public static synchronized SqliteCitysDao getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SqliteCitysDao(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * The cities of one level, in pinyin order.
	 */
	public List<CityInfo> getAllInLevel(int level) {
		List<CityInfo> result = new ArrayList<CityInfo>();
		// A null column list reads every column. The level is bound as a string argument, and rows
		// come back sorted by pinyin.
		Cursor cursor = mDbAdapter.getReadableDatabase().query(T_Citys.TABLE_NAME, null, T_Citys.LEVEL + " = ?",
				new String[] { String.valueOf(level) }, null, null, T_Citys.PINYIN);
		while (cursor.moveToNext()) {
			CityInfo info = new CityInfo(cursor.getInt(cursor.getColumnIndex(T_Citys.ID)),
					cursor.getString(cursor.getColumnIndex(T_Citys.NAME)),
					cursor.getString(cursor.getColumnIndex(T_Citys.PINYIN)),
					cursor.getString(cursor.getColumnIndex(T_Citys.PINYIN_SHORT)),
					cursor.getInt(cursor.getColumnIndex(T_Citys.PARENT_ID)));
			// LEVEL is not read from the cursor. The requested level is copied in instead, which
			// equals each row's level because of the selection.
			info.setLevel(level);
			result.add(info);
		}
		cursor.close();
		return result;
	}

	/**
	 * Updates the row with the city's id, or adds it when there is none.
	 */
	public void insertOrUpdate(CityInfo info) {
		ContentValues values = new ContentValues();
		values.put(T_Citys.ID, info.getId());
		values.put(T_Citys.NAME, info.getName());
		values.put(T_Citys.PINYIN, info.getPinyin());
		values.put(T_Citys.PINYIN_SHORT, info.getSimPin());
		values.put(T_Citys.LEVEL, info.getLevel());
		values.put(T_Citys.PARENT_ID, info.getParentId());
		// update returns the number of rows changed. A result of 0 means no row has this id, so
		// the same values are inserted instead.
		if (mDbAdapter.getWritableDatabase().update(T_Citys.TABLE_NAME, values, T_Citys.ID + " = ?",
				new String[] { String.valueOf(info.getId()) }) == 0) {
			mDbAdapter.getWritableDatabase().insert(T_Citys.TABLE_NAME, null, values);
		}
	}
}
