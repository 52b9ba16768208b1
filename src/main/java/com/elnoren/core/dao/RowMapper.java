/*
 * Callback that converts the cursor's current row; SqliteSupport advances and closes the cursor.
 */
package com.elnoren.core.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

/**
 * 把游标的当前行转成对象
 */
public interface RowMapper<T> {
	T mapRow(Cursor cursor) throws SQLiteException;
}
