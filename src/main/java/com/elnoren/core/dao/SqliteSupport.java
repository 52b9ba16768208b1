/*
 * Runs a RowMapper over a cursor for list, single-row or existence queries; each method closes the
 * cursor in a finally block and treats a null cursor as having no rows.
 */
package com.elnoren.core.dao;

import android.database.Cursor;

import java.util.List;

/**
 * 游标的读取，读完即关闭游标
 */
public class SqliteSupport {

	public <T> List<T> query(List<T> list, Cursor cursor, RowMapper<T> mapper) {
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				list.add(mapper.mapRow(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public <T> T get(Cursor cursor, RowMapper<T> mapper) {
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first row is mapped; any further rows are ignored.
			return cursor.moveToNext() ? mapper.mapRow(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	public boolean exist(Cursor cursor) {
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToNext();
		} finally {
			cursor.close();
		}
	}
}
