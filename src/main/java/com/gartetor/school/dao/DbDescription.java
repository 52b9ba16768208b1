/*
 * Names the database file, its schema version and per-table flag masks, and describes each table
 * as a list of column names with a matching list of SQL type strings. DbAdapter reads these
 * descriptors to build CREATE TABLE and ALTER TABLE statements, pairing columns[i] with types[i].
 * Both arrays in a descriptor must therefore stay the same length and in the same order.
 */
package com.gartetor.school.dao;

import android.provider.BaseColumns;

public final class DbDescription {
	
	public static final String DBName = "ilibrary_db_sqlite.sqlite";
	/**
	 * Passed to the database helper as the schema version and tested against the masks below to
	 * pick which tables onUpgrade touches. Raising it runs onUpgrade on installed copies, and
	 * lowering it runs onDowngrade.
	 */
	public static final int CURRENT_VERSION = 50331653;
	
	public static final int TABLE_SCHOOL = 16777216;
	public static final int TABLE_AREAS = 33554432;
	/**
	 * Equals TABLE_SCHOOL plus TABLE_AREAS (16777216 + 33554432), so any version that sets either
	 * of those bits also selects the city table.
	 */
	public static final int TABLE_CITYS = 50331648;

	private DbDescription() {}

	public static abstract class T_Base implements BaseColumns {
		
		/**
		 * A private constructor lets only the classes nested in DbDescription extend T_Base.
		 */
		private T_Base() {}

		public abstract String getTableName();
		public abstract String[] getColumns();
		public abstract String[] getTypes();
		
	}
	
	public static final class T_Schools extends T_Base {
	      
		public static final String TABLE_NAME = "t_schools";
	        
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String LOGO = "logo";
		public static final String OPACURL = "opacUrl";
		public static final String DOMAIN = "domain";
		public static final String AREA_ID = "area_id";
		public static final String CITY_ID = "city_id";
		public static final String PINYIN = "pinyin";
		public static final String PINYIN_SHORT = "pinyin_short";
		public static final String USERNAME_NOTE = "username_note";
		public static final String PASSWORD_NOTE = "password_note";
		public static final String LOGIN_NOTE = "login_note";
		public static final String EXTEND_FIELD = "extend_field";
		
		private String[] columns;
		private String[] types;
	     
	    public T_Schools(){
	    	// The array order, not the declaration order, sets the column order of a new table.
	    	// DbAdapter appends missing columns to existing tables, so their physical order can
	    	// differ.
	    	columns = new String[] {ID, NAME, LOGO, OPACURL, DOMAIN, AREA_ID, CITY_ID, USERNAME_NOTE, PASSWORD_NOTE, LOGIN_NOTE, EXTEND_FIELD, PINYIN, PINYIN_SHORT};
	    	// Each type starts with a space because DbAdapter appends it straight after the column
	    	// name.
	    	types = new String[] {" integer", " text", " text", " text", " text", " integer", " integer", " text", " text", " text", " text", " text", " text"};
	    }
	    
	    @Override
	    public String getTableName() { return T_Schools.TABLE_NAME; }
	    
	    @Override
	    public String[] getColumns() { return this.columns; }
	    
	    @Override
	    public String[] getTypes() { return this.types; }
	}
	
	public static final class T_Areas extends T_Base {
		
		public static final String TABLE_NAME = "t_areas";
        
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String LOGO = "logo";
		public static final String DOMAIN = "domain";
		public static final String BOOK_DOMAIN = "book_domain";
		public static final String ENG_DOMAIN = "eng_domain";
		public static final String JOUR_DOMAIN = "jour_domain";
		public static final String NP_DOMAIN = "np_domain";
		public static final String QW_DOMAIN = "qw_domain";
		public static final String WAP_DOMAIN = "wap_domain";
		
		private String[] columns;
		private String[] types;
	     
	    public T_Areas(){
	    	columns = new String[] {ID, NAME, LOGO, DOMAIN, BOOK_DOMAIN, ENG_DOMAIN, JOUR_DOMAIN, NP_DOMAIN, QW_DOMAIN, WAP_DOMAIN};
	    	types = new String[] {" integer", " text", " text", " text", " text", " text", " text", " text", " text", " text"};
	    }
	    
	    @Override
	    public String getTableName() { return T_Areas.TABLE_NAME;}
	    
	    @Override
	    public String[] getColumns() { return this.columns; }
	    
	    @Override
	    public String[] getTypes() { return this.types; }
	};
	
	public static final class T_Citys extends T_Base {
		
		public static final String TABLE_NAME = "t_citys";
        
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String PINYIN = "pinyin";
		public static final String PINYIN_SHORT = "pinyin_short";
		public static final String LEVEL = "level";
		public static final String PARENT_ID = "parent_id";
	     
		@Override
		public String getTableName() { return T_Citys.TABLE_NAME; }
		
		@Override
		public String[] getColumns() {
			// Unlike the other descriptors, these arrays are rebuilt on every call, so callers get
			// a fresh copy each time.
			String[] columns = new String[] {ID, NAME, PINYIN, PINYIN_SHORT, LEVEL, PARENT_ID};
			return columns;
		}
	    
	    @Override
	    public String[] getTypes() {
	    	// SQLite gives any declared type containing INT integer affinity, so " int" stores
	    	// values the same way as " integer".
	    	String[] types = new String[] { " integer", " text", " text", " text", " integer", " int"};    	
	    	return types;
	    }
	};	
}
