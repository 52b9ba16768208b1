/*
 * Reads and writes area records in the t_areas table through the shared DbAdapter, converting rows
 * to AreaInfo objects and back. Lookups go by the table's own id column, not the SQLite row id.
 * insertOrUpdate chooses between insert and update by first checking whether that id is present.
 * Empty results come back as null rather than an empty list, and failed writes come back as false.
 */
package com.gartetor.school.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gartetor.school.dao.DbDescription.T_Areas;
import com.gartetor.school.document.AreaInfo;

import java.util.ArrayList;
import java.util.List;

public class SqliteAreaDao {

	private static SqliteAreaDao mInstance;
	private DbAdapter mDbAdapter;
	
	private SqliteAreaDao(Context context) {
		
		mDbAdapter = DbAdapter.getInstance(context);
	}
	
	public static synchronized SqliteAreaDao getInstance(Context context) {
		if (mInstance == null) {
			// The application context is handed on to DbAdapter, so if this DAO creates the
			// adapter first, the database singleton does not hold an activity.
			mInstance = new SqliteAreaDao(context.getApplicationContext());
		}
		return mInstance;
	}
	
	public AreaInfo get(int id) {
		AreaInfo result = null;
		
		SQLiteDatabase db = mDbAdapter.getReadableDatabase();		
		if(db.isOpen()) {
			
	        String selection = T_Areas.ID + " = ?";
	        String[] selectionArgs = {String.valueOf(id)};
			
			Cursor cursor = db.query(T_Areas.TABLE_NAME, null, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				// No match gives null; if several rows share the id, only the first is read.
				if (cursor.getCount() == 0) {
					cursor.close();
					return null;
				}
				result = new AreaInfo();
				if(cursor.moveToFirst()) {
					// Columns are looked up by name, so the table's physical column order does not
					// matter here or in getAll.
					result.setId(cursor.getInt(cursor.getColumnIndex(T_Areas.ID)));
					result.setLogo(cursor.getString(cursor.getColumnIndex(T_Areas.LOGO)));
					result.setName(cursor.getString(cursor.getColumnIndex(T_Areas.NAME)));
					result.setDomain(cursor.getString(cursor.getColumnIndex(T_Areas.DOMAIN)));
					
					result.setBookDomain(cursor.getString(cursor.getColumnIndex(T_Areas.BOOK_DOMAIN)));
					result.setEngDomain(cursor.getString(cursor.getColumnIndex(T_Areas.ENG_DOMAIN)));
					result.setJourDomain(cursor.getString(cursor.getColumnIndex(T_Areas.JOUR_DOMAIN)));
					result.setNpDomain(cursor.getString(cursor.getColumnIndex(T_Areas.NP_DOMAIN)));
					result.setWapDomain(cursor.getString(cursor.getColumnIndex(T_Areas.WAP_DOMAIN)));
					result.setQwDomain(cursor.getString(cursor.getColumnIndex(T_Areas.QW_DOMAIN)));
				}
				
				cursor.close();
			}
		}
		
		return result;
	}
	
	public List<AreaInfo> getAll() {
		
		List<AreaInfo> result = null;
		SQLiteDatabase db = mDbAdapter.getReadableDatabase();		
		if (db.isOpen()) {
			Cursor cursor = db.query(T_Areas.TABLE_NAME, null, null, null, null, null, null);
			if (cursor != null) {
				// An empty table returns null, not an empty list, so callers must check for null;
				// a closed database also yields null.
				if (cursor.getCount() == 0){
					cursor.close();
					return null;
				}
				result = new ArrayList<AreaInfo>();
				while (cursor.moveToNext()) {
					AreaInfo info = new AreaInfo();
					info.setId(cursor.getInt(cursor.getColumnIndex(T_Areas.ID)));
					info.setLogo(cursor.getString(cursor.getColumnIndex(T_Areas.LOGO)));
					info.setName(cursor.getString(cursor.getColumnIndex(T_Areas.NAME)));
					info.setDomain(cursor.getString(cursor.getColumnIndex(T_Areas.DOMAIN)));
					
					info.setBookDomain(cursor.getString(cursor.getColumnIndex(T_Areas.BOOK_DOMAIN)));
					info.setEngDomain(cursor.getString(cursor.getColumnIndex(T_Areas.ENG_DOMAIN)));
					info.setJourDomain(cursor.getString(cursor.getColumnIndex(T_Areas.JOUR_DOMAIN)));
					info.setNpDomain(cursor.getString(cursor.getColumnIndex(T_Areas.NP_DOMAIN)));
					info.setWapDomain(cursor.getString(cursor.getColumnIndex(T_Areas.WAP_DOMAIN)));
					info.setQwDomain(cursor.getString(cursor.getColumnIndex(T_Areas.QW_DOMAIN)));
					result.add(info);
				}
				cursor.close();
			}			
		}
		
		return result;
	}
	
	public boolean insert(AreaInfo info) {
		boolean result = false;
		SQLiteDatabase db = mDbAdapter.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = initValues(info);
			// SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a positive
			// id counts as success.
			if (db.insert(T_Areas.TABLE_NAME, null, values) > 0) {
				result = true;			
			}
		}
		
		return result;
	}
	
	private ContentValues initValues(AreaInfo info) {
		ContentValues values = new ContentValues();

		// Every column is written, so a null field in info stores NULL and, on update, overwrites
		// the stored value.
		values.put(T_Areas.ID, info.getId());
		values.put(T_Areas.LOGO, info.getLogo());
		values.put(T_Areas.NAME, info.getName());
		values.put(T_Areas.DOMAIN, info.getDomain());
		
		values.put(T_Areas.BOOK_DOMAIN, info.getBookDomain());
		values.put(T_Areas.ENG_DOMAIN, info.getEngDomain());
		values.put(T_Areas.JOUR_DOMAIN, info.getJourDomain());
		values.put(T_Areas.NP_DOMAIN, info.getNpDomain());
		values.put(T_Areas.QW_DOMAIN, info.getQwDomain());
		values.put(T_Areas.WAP_DOMAIN, info.getWapDomain());
		
		return values;
	}

	public boolean deleteAll() {
		boolean result = false;

		SQLiteDatabase db = mDbAdapter.getWritableDatabase();
		if (db.isOpen()) {
			try {
				int count = db.delete(T_Areas.TABLE_NAME, null, null);
				// Returns false for an already empty table as well as on error, so false alone
				// does not mean the delete failed.
				if (count > 0) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
    public boolean exist(int areaId) {
    	
    	boolean result = false;
    	
		SQLiteDatabase db = mDbAdapter.getReadableDatabase();
		if (!db.isOpen()) {
			return result;
		}

        String selection = T_Areas.ID + " = ?";
        String[] selectionArgs = {String.valueOf(areaId)};
		
		Cursor cursor = db.query(T_Areas.TABLE_NAME, null, selection, selectionArgs, null, null, null);
		if (cursor != null) {
			// Only the row count is used, so any number of rows with this id counts as present.
			int count = cursor.getCount();
			cursor.close();
			result = count > 0 ;
		}
		
		return result;
    }

    public boolean insertOrUpdate(AreaInfo areaInfo) {
    	// The existence check and the write are separate statements with no surrounding
    	// transaction.
    	if (exist(areaInfo.getId())) {
			return update(areaInfo);
		} else {
			return insert(areaInfo);
		}
    }

	public boolean update(AreaInfo info) {

		SQLiteDatabase db = mDbAdapter.getWritableDatabase();
        String selection = T_Areas.ID + " = ?";
        ContentValues values = initValues(info);
		// Unlike the other methods, this one skips the isOpen check. It returns true when at least
		// one row with the id changed, and it updates all such rows if the id is duplicated.
		return db.update(T_Areas.TABLE_NAME, values, 
				selection, new String[]{String.valueOf(info.getId())}) > 0;
	}
	
}
