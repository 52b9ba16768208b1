/*
 * Stores per-book reading data in the bookMark table of the database returned by
 * UsersDbHelper.getUserDBInstance(), along with a font table and a comment table. Each book is
 * keyed by its integer ssid. Rows with a non-null title are named user bookmarks, while a row with
 * a NULL title holds the book's reading position, font and read record. That default row is
 * written by setDefaultBookmark, which checks hasDefault and then updates or inserts, and is read
 * back by getDefaultBookmark. The Context is used only to build page labels from string resources.
 */
package com.elnoren.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elnoren.readerex.R;
import com.elnoren.util.UsersDbHelper;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

public class BookmarkMgrEx {
	
	//数据库名称
	public static final String DBNAME = "bookMark.db";
	public static final int VERSION = 3;
	public static final String TABLE_BOOKMARK = "bookMark";
	public static final String TABLE_COMMONT = "CommentTable";
	public static final String TABLE_FONT = "bookFont";
	
	//书签数据表指定列字段名
	public static final String SSID = "ssid";
	public static final String TITLE = "title";
	public static final String PUBLISHER = "publisher";
	public static final String PAGE_TYPE = "pageType";
	public static final String PAGE_NO = "pageNo";
	public static final String REMARK = "remark";
	public static final String INSERT_TIME = "insertTime";
	public static final String UPDATE_TIME = "updateTime";
	public static final String FONT_TYPE = "fontType";
	public static final String FONT_NO = "fontNo";
	public static final String FONT_NAME = "fontName";
	public static final String BOOKMARK_TYPE = "bmType";
	public static final String BOOKMARK_RECORD = "readRecord";
	public static final String FONT_TITLE = "fontTitle";
	public static final String ISDEFAULT = "isDefault";
	public static final String TIMER = "timer";
	
	/* 建表语句*/
	public static final String CREATE_TABLE_BOOKMARK = "CREATE TABLE if not exists bookMark (ssid INTEGER NOT NULL,title TEXT, pageType INTEGER NOT NULL DEFAULT 0,pageNo INTEGER NOT NULL DEFAULT 1, remark TEXT,bmType INTEGER NOT NULL DEFAULT 0,insertTime LONG, updateTime LONG,fontType TEXT, fontNo INTEGER NOT NULL DEFAULT 0,readRecord TEXT);";
	/**
	 * The font table marks the default font with fontDefault = 1. Rows added by insertFont get the
	 * column default of 0.
	 */
	public static final String CREATE_TABLE_FONT = "CREATE TABLE if not exists bookFont(fontTitle TEXT, fontName TEXT, fontDefault INTEGER NOT NULL DEFAULT 0,insertTime LONG, updateTime LONG);";
	/* 批注表*/
	public static final String CREATE_TABLE_BOOKCOMMON="CREATE TABLE CommentTable(ssid int , title TEXT ,timer TEXT ,publisher TEXT);";
	
	/* 更新底层数据库语句*/
	public static final String DATABASE_ADD_COLUMNS_TYPE = "ALTER TABLE bookMark ADD fontType TEXT;";
	/**
	 * These ALTER statements add columns that CREATE_TABLE_BOOKMARK already contains. fontNo is
	 * added here with DEFAULT 4 but created with DEFAULT 0, so its default depends on which
	 * statement built the table.
	 */
	public static final String DATABASE_ADD_COLUMNS_NUM = "ALTER TABLE bookMark ADD fontNo INTEGER NOT NULL DEFAULT 4;";
	public static final String DATABASE_ADD_COLUMNS_RECORD = "ALTER TABLE bookMark ADD readRecord TEXT;";	 
	protected Context mContext;
	
	@Inject
	public BookmarkMgrEx(Context ctx)
	{		
		mContext = ctx;
	}
	
	/**
	 * Inserts with no duplicate check and returns the new row id, or -1 if SQLite rejects the row.
	 * With a null title, neither title nor bmType is written, so the row gets title NULL and
	 * bmType 0 and becomes the book's default row. Otherwise bmType is set to 1.
	 */
	public long insertBookmark(int ssid, String title, int pageType,int pageNo, 
							String remark, int fontNo, String fontType, String readRecord) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SSID, ssid);
		if(title != null){
			initialValues.put(TITLE, title);
			initialValues.put(BOOKMARK_TYPE, 1);
		}
		initialValues.put(PAGE_TYPE, pageType);
		initialValues.put(PAGE_NO, pageNo);
		initialValues.put(REMARK, remark);
		initialValues.put(INSERT_TIME, System.currentTimeMillis());
		initialValues.put(UPDATE_TIME, System.currentTimeMillis());
		initialValues.put(FONT_NO, fontNo);
		initialValues.put(FONT_TYPE, fontType);
		initialValues.put(BOOKMARK_RECORD, readRecord);
		return UsersDbHelper.getUserDBInstance().insert(TABLE_BOOKMARK, null,
				initialValues);
	}

	/**
	 * Adds a named bookmark unless one with the same ssid and title exists. The title must not be
	 * null, since equals is called on it. An empty title is replaced by a page label: pageType 3
	 * with pageNo 12 gives the leg_page string, a space, then page_index formatted with 12.
	 * Returns -2 for a duplicate, otherwise the insert result (row id or -1). Font columns are not
	 * written, so they take the table defaults.
	 */
	public long insertNewBookmark(int ssid, String title, int pageType,int pageNo, String readRecord, String remark) {
		long result = -1;
		if(title.equals("")) {
			String spt = getPageType(pageType);
			title = spt + " " + getFormatPage(pageNo);
		}
		boolean hasExisted = existBookMark(ssid, title);
		if (hasExisted) 
		{
			result = -2;
		} 
		else 
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(SSID, ssid);
			initialValues.put(TITLE, title);
			initialValues.put(PAGE_TYPE, pageType);
			initialValues.put(PAGE_NO, pageNo);
			initialValues.put(REMARK, remark);
			initialValues.put(BOOKMARK_TYPE, 1);
			initialValues.put(BOOKMARK_RECORD, readRecord);
			initialValues.put(INSERT_TIME, System.currentTimeMillis());
			initialValues.put(UPDATE_TIME, System.currentTimeMillis());
			result = UsersDbHelper.getUserDBInstance().insert(TABLE_BOOKMARK, null,
					initialValues);
		}
		return result;
	}

	public String getFormatPage(int pageNo)
	{
		return mContext.getString(R.string.page_index, pageNo);
	}
	
	/**
	 * Page types 1 to 9 map to their label resources. Any other value, 0 included, keeps the
	 * unk_page label.
	 */
	public String getPageType(int pt)
	{
		String strPageType = mContext.getString(R.string.unk_page);
		switch(pt) 
		{
			case 1: strPageType = mContext.getString(R.string.cov_page);
				 break;
			case 2: strPageType = mContext.getString(R.string.bok_page);
				 break;
			case 3:	strPageType = mContext.getString(R.string.leg_page);
				 break;
			case 4: strPageType = mContext.getString(R.string.fow_page);
				 break;
			case 5: strPageType = mContext.getString(R.string.cat_page);
				 break;
			case 6: strPageType = mContext.getString(R.string.txt_page);
				 break;
			case 7: strPageType = mContext.getString(R.string.insert_page);
				 break;									 
			case 8: strPageType = mContext.getString(R.string.att_page);
				 break;
			case 9: strPageType = mContext.getString(R.string.bac_page);
				break;
		}
		return strPageType;
	}
	
	/**
	 * Counts matches from a DISTINCT query. The title goes in as a bound argument, while the
	 * integer ssid is concatenated into the selection.
	 */
	public boolean existBookMark(int ssid, String title) 
	{
		String[] cols = new String[] {SSID,TITLE, PAGE_TYPE, PAGE_NO, REMARK, INSERT_TIME,UPDATE_TIME};
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		Cursor mCursor = mDb.query(true, TABLE_BOOKMARK, cols, SSID + "=" + ssid + " AND "
										+TITLE+"=?", 
											new String[] {String.valueOf(title)}, null, null, null, null);
		
		boolean hasExisted = false;
		if (mCursor.getCount() > 0) 
		{
			hasExisted = true;
		}
		mCursor.close();
		return hasExisted;
	}
	
	/**
	 * Only titled rows count, so a default row sitting on the same page does not make this return
	 * true.
	 */
	public boolean existBookMarkInPage(int ssid, int pageType, int pageNo) 
	{
		String[] cols = new String[] {SSID,TITLE, PAGE_TYPE, PAGE_NO, REMARK, INSERT_TIME,UPDATE_TIME};
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		Cursor mCursor = mDb.query(true, TABLE_BOOKMARK, cols, SSID + "=" + ssid + " AND "
										+PAGE_TYPE+"="+pageType+" AND "+PAGE_NO+"="+pageNo+
										" AND "+TITLE+" is not null", 
											null, null, null, null, null);
		
		boolean hasExisted = false;
		if (mCursor.getCount() > 0) 
		{
			hasExisted = true;
		}
		mCursor.close();
		return hasExisted;
	}
	
	/**
	 * Unlike existBookMarkInPage, this has no title filter, so the default row is deleted too when
	 * its pageType and pageNo match. Returns true when at least one row was removed.
	 */
	public boolean deleteBookMarkInPage(int ssid, int pageType, int pageNo) 
	{
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		int rows = mDb.delete(TABLE_BOOKMARK, SSID + "=" + ssid + " AND "+
											  PAGE_TYPE +"="+pageType+ " AND " +PAGE_NO+"="+pageNo, null);
		return rows > 0;
	}
	
	public boolean deleteBookmark(int ssid, String title) 
	{
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		int rows = mDb.delete(TABLE_BOOKMARK, SSID + "=" + ssid + " AND "+TITLE+"=?", new String[] {String.valueOf(title)});
		return rows > 0;
	}
	
	/**
	 * In SQL, NULL <> '' is not true, so the default row with a NULL title survives, as do rows
	 * whose title is the empty string. Only non-empty named bookmarks are removed.
	 */
	public boolean deleteAllUserBookmark(int ssid)
	{
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		int rows = mDb.delete(TABLE_BOOKMARK, SSID + "=" + ssid + " AND "+TITLE+"<>''", null);
		return rows > 0;
	}
	
	/**
	 * Removes every row of the book, the default row included.
	 */
	public boolean deleteAllBookmark(int ssid)
	{
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		int rows = mDb.delete(TABLE_BOOKMARK, SSID + "=" + ssid, null);
		return rows > 0;
	}
	
	/**
	 * Renames one bookmark and refreshes updateTime, leaving insertTime as it was. A null oldTitle
	 * would rename the default row, because updateBookmark matches NULL titles in that case.
	 */
	public boolean updateUserBookmark(int ssId, String oldTitle, String newTitle) {
		ContentValues args = new ContentValues();
		args.put(TITLE, newTitle);
		args.put(UPDATE_TIME, System.currentTimeMillis());
		return updateBookmark(ssId, oldTitle, args);
	}
	
	
	public Cursor getAllBookmark(int ssid) 
	{
		String[] cols = new String[] {SSID, TITLE, PAGE_TYPE, PAGE_NO, BOOKMARK_RECORD, REMARK, INSERT_TIME, UPDATE_TIME};
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		// The ORDER BY is appended to the selection text. This works because the built statement
		// ends with the WHERE clause when groupBy, having, orderBy and limit are all null. The
		// cursor is moved to its first row, and the caller must close it.
		Cursor mCursor =  mDb.query(true, TABLE_BOOKMARK, cols, SSID + "="
				+ ssid + " AND " + TITLE + " NOT NULL ORDER BY " + INSERT_TIME + " ASC",
				null, null, null, null, null);
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}

		return mCursor;
	}
	
	/**
	 * A null title selects the default row instead of a named bookmark. The cursor is left on its
	 * first row, and the caller closes it.
	 */
	public Cursor getBookmark(int ssid, String title) throws SQLException {
		String[] cols = new String[] {SSID,TITLE, PAGE_TYPE, PAGE_NO, BOOKMARK_RECORD, REMARK, INSERT_TIME,UPDATE_TIME};
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		Cursor mCursor = null;
		if(title != null){
		 mCursor = mDb.query(true, TABLE_BOOKMARK, cols, SSID + "=" + ssid + " AND "
						+TITLE + "=?", new String[] {title}, null, null, null, null);
		 Log.d("get bookmark","title is null");
		}else{
			mCursor = mDb.query(true, TABLE_BOOKMARK, cols, SSID + "=" + ssid + " AND "
					+TITLE + " IS NULL", null, null, null, null, null);
		}
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * A null title updates the default row through TITLE IS NULL; otherwise only rows with that
	 * exact title are changed. Returns true when at least one row changed.
	 */
	public boolean updateBookmark(int ssid, String title, ContentValues values) 
	{
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		boolean result = false;
		int rows = 0;
		if(title != null)
		{
			rows = mDb.update(TABLE_BOOKMARK, values, SSID + "=" + ssid + " AND "
							+ TITLE + "=?", new String[] {title});
			if(rows > 0) {
				result = true;
			}
		} else {
			rows = mDb.update(TABLE_BOOKMARK, values, SSID + "=" + ssid + " AND "
					+ TITLE + " IS NULL", null);
			if(rows > 0) {
				result = true;
			}
		}
		
		return result;		
	}
	
	/**
	 * Returns an empty map when the book has no default row. pageType and pageNo are read by
	 * position 2 and 3, which must match the order of cols. The font columns are read by name and
	 * stored under the keys fontName and fontSize.
	 */
	public Map<String, Object> getDefaultBookmark(int ssid) {
		String[] cols = new String[] {SSID,TITLE, PAGE_TYPE, PAGE_NO, REMARK, FONT_TYPE, FONT_NO, BOOKMARK_RECORD};
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		Cursor mCursor = mDb.query(true, TABLE_BOOKMARK, cols, SSID + "=" + ssid + " AND "
				+TITLE + " IS NULL", null, null, null, null, null);
		Map<String, Object> map = new HashMap<String, Object>();
		if(mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			map.put("pageType", mCursor.getInt(2));
			map.put("pageNo", mCursor.getInt(3));
			map.put("fontName", mCursor.getString(mCursor.getColumnIndex(FONT_TYPE)));
			map.put("fontSize", mCursor.getInt(mCursor.getColumnIndex(FONT_NO)));
			String record = mCursor.getString(mCursor.getColumnIndex(BOOKMARK_RECORD));
			map.put("readRecord", record);
		}
		mCursor.close();
		return map;
	}
	
	
	/**
	 * True when the book has a row with a NULL title. setDefaultBookmark uses this to choose
	 * between update and insert.
	 */
	public boolean hasDefault(int ssid) {
		String[] cols = new String[] {SSID,TITLE, PAGE_TYPE, PAGE_NO, REMARK, INSERT_TIME,UPDATE_TIME};
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		Cursor mCursor = mDb.query(true, TABLE_BOOKMARK, cols, SSID + "=" + ssid + " AND "
										+TITLE + " IS NULL", null, null, null, null, null);
		boolean hasExisted = false;
		if (mCursor.getCount() > 0) {
			hasExisted = true;
		}
		mCursor.close();
		return hasExisted;
	}
	
	/**
	 * Updates the default row if one exists, otherwise inserts one through insertBookmark with a
	 * null title. An update leaves insertTime unchanged, while an insert sets both timestamps.
	 * Returns true if a row changed or the new row id is above 0.
	 */
	public boolean setDefaultBookmark(int ssid, int pageType, int pageNo, int fontNo, String name, String readRecord) {
		ContentValues args = new ContentValues();
		args.put(SSID, ssid);
		args.put(PAGE_TYPE, pageType);
		args.put(PAGE_NO, pageNo);
		args.put(REMARK, "");
		args.put(UPDATE_TIME, System.currentTimeMillis());
		args.put(FONT_NO, fontNo);
		args.put(FONT_TYPE, name);
		args.put(BOOKMARK_RECORD, readRecord);
		boolean return_val = false;
		if(hasDefault(ssid)) {
			//update bookmark
			return_val = updateBookmark(ssid, null, args);
		}
		else {
			//insert bookmark
			if (insertBookmark(ssid, null, pageType, pageNo, "", fontNo, name, readRecord)> 0) {
				return_val = true;
			}
		}
		return return_val;
	}
	
	/**
	 * Reads the first row flagged fontDefault = 1 into the keys title and name. The map is empty
	 * when no font is flagged.
	 */
	public Map<String, Object> getDefaultFontName()
	{
		String[] cols = new String[] {FONT_TITLE, FONT_NAME};
		SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
		Cursor mCursor = mDb.query(true, TABLE_FONT, cols, "fontDefault = 1", null, null, null, null, null);
		Map<String, Object> map = new HashMap<String, Object>();
		if(mCursor.getCount() > 0)
		{
			mCursor.moveToFirst();
			map.put("title", mCursor.getString(0));
			map.put("name", mCursor.getString(1));
		}
		mCursor.close();
		
		return map;
	}
	
	/**
	 * Returns -1 for an empty fontName, -2 if the insert throws, and 0 on success; fontName must
	 * not be null. An empty fontTitle falls back to fontName, so ('', 'a.ttf') stores 'a.ttf' as
	 * both title and name.
	 */
	public int insertFont(String fontTitle, String fontName) {
		int result = -1;
		if(fontName.equals(""))
		{
			result = -1;
		}
		else
		{
			if(fontTitle.equals(""))
			{
				fontTitle = fontName;
			}
			SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
			
			String sql = "INSERT INTO "+"bookFont (fontTitle, fontName, insertTime, updateTime) "+
	                    "VALUES (?, ?, ?, ?);";
			
			try
			{
				mDb.execSQL(sql, new Object[] {fontTitle, fontName,
						System.currentTimeMillis(), System.currentTimeMillis()});
				result = 0;
			} catch (Exception ex) {
				result = -2;
			}
		}
		return result;
	}
	
	/**
	 * 写入默认字体（黑体）记录
	 * @param mDb
	 */
	private static void upgradeDefaultFont(SQLiteDatabase mDb)
	{
		// The timestamps are concatenated into the SQL text as numbers. fontDefault is set to 1,
		// which is the flag getDefaultFontName selects on.
		String sql = "INSERT INTO "+"bookFont (fontTitle, fontName, fontDefault, insertTime, updateTime) "+
         "VALUES ('黑体', 'simhei.ttf', 1, " +
         System.currentTimeMillis() + ", " +
         System.currentTimeMillis() + ");"; 
		mDb.execSQL(sql);
	}
	/**
	 * 将所有书签的字号重置为4
	 * @param mDb
	 */
	private static void upgradeDefaultFontSize(SQLiteDatabase mDb)
	{
		// With no WHERE clause, every row of every book, default rows included, gets font size 4,
		// the same value the ALTER statement uses as the column default.
		String updateSql="UPDATE bookMark SET fontNo=4";
		mDb.execSQL(updateSql);
	}

	// 获取指定书的批注列表，按时间升序，指针已移至首位；出错时返回null
	public Cursor getcommentlist(String ssid) {		
		Cursor mCursor = null;
		try {
			String[] columns = { SSID, TITLE, TIMER, PUBLISHER };
			SQLiteDatabase mDb = UsersDbHelper.getUserDBInstance();
			// Here ssid is bound as a string argument rather than concatenated. timer is a TEXT
			// column, so the ORDER BY, which sits inside the selection as in getAllBookmark, sorts
			// its values as text.
			mCursor = mDb.query(true, this.TABLE_COMMONT, columns, SSID + "=?"
					+ " AND " + TITLE + " NOT NULL ORDER BY " + TIMER + " ASC",
					new String[] {String.valueOf(ssid)}, null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}

		return mCursor;

	}	

}
