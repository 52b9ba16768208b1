/*
 * Shared access point to the app's SQLite file, whose helper is built lazily on the first request
 * for a database. The helper builds the schema from the DbDescription table descriptors. A fresh
 * file gets all three tables. A version change creates missing tables and adds missing columns to
 * existing ones, choosing tables by testing flag bits in the new version number. Schema changes
 * only add, so no column or table is dropped or retyped.
 */
package com.gartetor.school.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class DbAdapter {

	private static final String TAG = "System.out";
	private static DbAdapter instance;

	private DatabaseHelper mDBHelper = null;
	private Context mContext = null;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            the Context within which to work
	 */
	private DbAdapter(Context context) {

		this.mContext = context;

	}

	/**
	 * Keeps whichever context the first caller passes; later calls return the same instance and
	 * ignore their argument.
	 */
	public static synchronized DbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new DbAdapter(context);
		}
		return instance;
	}

	private Set<String> getAllTables(SQLiteDatabase db) {
		// sqlite_master also lists indexes, views and triggers, so the set can hold names that are
		// not tables; onUpgrade only checks it for membership by table name.
		String querySql = "select name from sqlite_master;";
		Set<String> tables = null;
		Cursor cursor = db.rawQuery(querySql, null);
		if (cursor != null) {
			tables = new HashSet<String>();
			while (cursor.moveToNext()) {
				String table = cursor.getString(cursor.getColumnIndex("name"));
				tables.add(table);
			}
			cursor.close();
		}
		return tables;
	}

	/**
	 * This method is used for creating/opening the database
	 */
	public SQLiteDatabase open() throws SQLException {
		// open, getWritableDatabase and getReadableDatabase share this lazy setup, so whichever
		// runs first creates the one helper used from then on.
		if(mDBHelper == null){
			mDBHelper = new DatabaseHelper(mContext, DbDescription.DBName);
		}
		return mDBHelper.getWritableDatabase();
	}

	public SQLiteDatabase getWritableDatabase() {
		if(mDBHelper == null){
			mDBHelper = new DatabaseHelper(mContext, DbDescription.DBName);
		}
		return mDBHelper.getWritableDatabase();
	}
	
	public SQLiteDatabase getReadableDatabase() {
		if(mDBHelper == null){
			mDBHelper = new DatabaseHelper(mContext, DbDescription.DBName);
		}
		return mDBHelper.getReadableDatabase();
	}
	
	public void close() {
	}
	
	private void createTable(SQLiteDatabase db, DbDescription.T_Base table, String newName) {
		String createSql = getCreateSql(table, newName);	
		db.execSQL(createSql);		
	}
	
	private String getCreateSql(DbDescription.T_Base table, String newName) {
		
		// A null newName falls back to the descriptor's own table name.
		String name = (newName == null) ? table.getTableName() : newName;	      
        StringBuffer sbCreate = new StringBuffer();
        sbCreate.append("CREATE TABLE IF NOT EXISTS ");
        sbCreate.append("\"").append(name).append("\"");
        sbCreate.append( "(");
        
        String[] columns = table.getColumns();
        String[] types = table.getTypes();        
        // Each type string starts with a space, so column and type join directly; for T_Citys this
        // gives CREATE TABLE IF NOT EXISTS "t_citys"(id integer,name text,pinyin text,pinyin_short
        // text,level integer,parent_id int). The types array must be at least as long as the
        // columns array.
        if ( (columns != null) && (types != null) && (columns.length > 0) && (types.length > 0)) {
            sbCreate.append(columns[0]).append(types[0]);
            for(int i=1; i<columns.length; i++){
                  sbCreate.append(",").append(columns[i]).append(types[i]);
            }
        }
        
        sbCreate.append(")");
        
        return sbCreate.toString();
	}
	
	private void alterTable(SQLiteDatabase db, DbDescription.T_Base table, String newName) {
		
		String name =  (newName == null) ? table.getTableName() : newName;			
		Cursor cursor = null;
		try {
			String sql = "pragma table_info ("+name+")";
			cursor = db.rawQuery(sql, null);
		} catch(SQLiteException e){
			e.printStackTrace();
		}
		
		if(cursor != null){
			StringBuffer sbAdd = new StringBuffer(" ADD ");
			String[] oldColumns = new String[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				oldColumns[i] = cursor.getString(cursor.getColumnIndex("name"));
				i++;
			}
			cursor.close();
			
	    	boolean has = false;
	    	String newCol;
	    	String newType;
	    	String oldCol;
	    	String [] newColumns = table.getColumns();
	    	String [] newTypes = table.getTypes();
	    	for (i = 0; i < newColumns.length; i++){
	    		newCol = newColumns[i];
	    		// Cuts the buffer back to " ADD " (five characters), so each statement names only
	    		// the current column.
	    		sbAdd.setLength(5);
				has = false;
				
				for (int j =0; j < oldColumns.length; j++) {
					oldCol = oldColumns[j];
					// Matching is exact and case-sensitive.
					if (oldCol.equals(newCol)) {
						has = true;
						break;
					}
				}
				
				if (!has) {
					newType = newTypes[i];
					sbAdd.append(newCol).append(newType);					
					// One ALTER statement per missing column, for example ALTER TABLE t_schools
					// ADD pinyin text when that column is absent; existing columns keep their type
					// even if the descriptor now lists another.
					db.execSQL("ALTER TABLE " + name + sbAdd.toString());
				}
			}
		}
	}
	
	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * SQLiteOpenHelper compares this with the version stored in the file to choose between
		 * onCreate, onUpgrade and onDowngrade.
		 */
		private static final int DATABASE_VERSION = DbDescription.CURRENT_VERSION;

		public DatabaseHelper(Context context, String databaseName) {
			this(context, databaseName, DATABASE_VERSION);
		}

		public DatabaseHelper(Context context, String databaseName, int version) {
			this(context, databaseName, null, version);
		}

		public DatabaseHelper(Context context, String databaseName,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, databaseName, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			createTable(db, new DbDescription.T_Schools(), null);
			createTable(db, new DbDescription.T_Areas(), null);
			createTable(db, new DbDescription.T_Citys(), null); 
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Set<String> tables = getAllTables(db);
			// Each table is handled when its mask shares a bit with newVersion; with
			// CURRENT_VERSION all three masks do, so every table is created or altered.
			// TABLE_CITYS holds both other masks' bits, so its test passes whenever either of them
			// is set.
			if ( (newVersion & DbDescription.TABLE_SCHOOL) > 0 ) {
				if (tables.contains(DbDescription.T_Schools.TABLE_NAME)) {
					alterTable(db, new DbDescription.T_Schools(), null);
				} else {
					createTable(db, new DbDescription.T_Schools(), null);
				}
			}
			if ( (newVersion & DbDescription.TABLE_AREAS) > 0 ) {
				if (tables.contains(DbDescription.T_Areas.TABLE_NAME)) {
					alterTable(db, new DbDescription.T_Areas(), null);
				} else {
					createTable(db, new DbDescription.T_Areas(), null);
				}
			}
			if ( (newVersion & DbDescription.TABLE_CITYS) > 0 ) {
				if (tables.contains(DbDescription.T_Citys.TABLE_NAME)) {
					alterTable(db, new DbDescription.T_Citys(), null);
				} else {
					createTable(db, new DbDescription.T_Citys(), null);
				}
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Because the upgrade steps only create tables and add columns, running them on a
			// downgrade brings the schema up to the descriptors instead of failing.
			onUpgrade(db, oldVersion, newVersion);
		}
	}

}
