/*
 * Holds the SQLite schema names: the database file name, the schema version numbers, and the table
 * and column name constants for books, recent reads, shelf entries and classifications. Only
 * T_Shelf extends T_Base, so it is the only holder that exposes its table name, columns and column
 * types through instance methods. T_Books and T_Classifys implement BaseColumns and T_Recent does
 * not. Callers use these holders mainly as static constants, and most have private constructors.
 */
package com.elnoren.other.dao;

import android.provider.BaseColumns;

/**
 * 数据库表定义
 */
public final class DbDescription {
	public static final int VERSION_1_0 = 1;// 版本1.0
	public static final int VERSION_1_1 = 2;// 版本1.1
	public static final int VERSION_2_0 = 3;// 2.0.0
	public static final int VERSION_2_0_1 = 4; // 2.0.1
	public static final int VERSION_2_0_2 = 5; // 2.0.2
	public static final int VERSION_2_0_2_1 = 6;
	/**
	 * This alias must be moved to a newly added version constant, or the new number never becomes
	 * the current version.
	 */
	public static final int CURRENT_VERSION = VERSION_2_0_2_1;// 当前版本号
	public static final String DBName = "ssreader_db_sqlite.sqlite";
	private DbDescription() {
	}

	/**
	 * The private constructor means only classes nested in DbDescription can extend this base.
	 */
	public static abstract class T_Base implements BaseColumns {
		private T_Base() {
		}

		public abstract String getTableName();

		public abstract String[] getColumns();

		public abstract String[] getTypes();
	}
	
	/**
	 * SSID is mapped to "_id", so the BaseColumns _ID column holds the book's SSID rather than a
	 * separate row number.
	 */
	public static final class T_Books implements BaseColumns {

		private T_Books() {
		}
		
		public static final String TABLE_NAME = "t_books";

		/**
		 * 图书的书名
		 */
		public static final String TITLE = "title";

		/**
		 * 图书的作者
		 */
		public static final String AUTHOR = "author";

		/**
		 * 图书的出版社
		 */
		public static final String PUBLISHER = "publisher";

		/**
		 * 出版日期
		 */
		public static final String PUBLISHDATE = "publishdate";

		/**
		 * 图书的SSID
		 */
		public static final String SSID = "_id";

		/**
		 * 图书的分类
		 */
		public static final String SUBJECT = "subject";

		/**
		 * 图书的总页码
		 */
		public static final String PAGENUM = "pageNum";

		/**
		 * 图书的起始页码
		 */
		public static final String STARTPAGE = "startPage";

		/**
		 * 图书的文件类型
		 */
		public static final String BOOKTYPE = "bookType";
		
		/**
		 * 书籍所在路径
		 */
		public static final String BOOK_PATH = "bookPath";

	}

	/**
	 * Unlike the other holders, this table keys books by a plain "ssid" column, not "_id".
	 */
	public static final class T_Recent {
		private T_Recent() {
		}

		public static final String TABLE_NAME = "t_recent";

		public static final String SSID = "ssid";

		public static final String PageType = "pageType";

		public static final String FromType = "fromType";

		public static final String InsertTime = "insertTime";

		public static final String UpdateTime = "updateTime";

		public static final String PageNo = "pageNo";

		public static final String ExtInfo = "extInfo";
	}

	public static final class T_Shelf extends T_Base {

		@Override
		public String getTableName() {
			return TABLE_NAME;
		}
		
		public static final String TABLE_NAME = "t_shelf";

		/**
		 * These are ready-made ORDER BY fragments: the default puts the largest orderBy value
		 * first, and the second puts the most recently updated entry first.
		 */
		public static final String DEFAULT_SORT_ORDER = "orderBy desc";
		
		public static final String UPDATE_LASTEST_SORT_ORDER = "updateTime desc";
		
		public static final String CLASSIFY = "classify";
		
		public static final String BOOK_PROTOCOL = "bookProtocol";
		
		public static final String INSERTTIME = "insertTime";
		
		public static final String UPDATETIME = "updateTime";

		public static final String ORDER = "orderBy";
		
		/**
		 * As in t_books, the shelf's "_id" column holds the SSID, so one shelf row exists per
		 * book.
		 */
		public static final String SSID = "_id";
		
		public static final String DOWNLOAD_COMPLETED = "completed";
		
		/**
		 * COLUMNS and TYPES are index-aligned, so column i takes type i. For example, index 0
		 * pairs "_id" with " INTEGER PRIMARY KEY" and index 1 pairs "completed" with a default of
		 * 0. A change to one array needs the same change at the same index in the other.
		 */
		public static final String[] COLUMNS = {SSID, DOWNLOAD_COMPLETED, CLASSIFY, BOOK_PROTOCOL, ORDER, INSERTTIME, UPDATETIME};
		
		/**
		 * Each type starts with a space, so a column name and its type can be joined directly, as
		 * in "_id INTEGER PRIMARY KEY".
		 */
		public static final String[] TYPES = {
			" INTEGER PRIMARY KEY",
			" INTEGER NOT NULL DEFAULT 0",
			" TEXT",
			" TEXT",
			" INTEGER NOT NULL DEFAULT 0",
			" INTEGER NOT NULL",
			" INTEGER NOT NULL"
		};

		@Override
		public String[] getColumns() {
			return COLUMNS;
		}

		@Override
		public String[] getTypes() {
			return TYPES;
		}
	}

	
	public static final class T_Classifys implements BaseColumns {

		private T_Classifys() {
		}
		
		public static final String TABLE_NAME = "t_classifys";

		public static final String NAME = "name";
		
		public static final String TYPE = "type";

		/**
		 * The default sort is the insertTime column alone, so classifications come out in
		 * ascending insert order.
		 */
		public static final String DEFAULT_SORT_ORDER = "insertTime";
		
		public static final String ORDER = "orderBy";
		public static final String UUID = "uuid";
		
		public static final String INSERTTIME = "insertTime";
		
		public static final String UPDATETIME = "updateTime";
	}
	
}
