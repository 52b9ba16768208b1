/*
 * getInt yields 0 and getString yields null for a column absent from the cursor, so one mapper can
 * serve queries with different column sets.
 */
package com.elnoren.core.dao;

import android.database.Cursor;

/**
 * 按列名取值的RowMapper，游标中没有该列时取默认值
 */
public abstract class DefaultRowMapper<T> implements RowMapper<T> {

	protected int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0 : cursor.getInt(index);
	}

	protected String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}
}
