/*
 * Keeps favourites in one table shared by all users, keyed by news_id. Each instance filters that
 * table by the username it was created with. getStored reads a row whoever owns it, while
 * getFavoriteInfo, exist and getAll hide rows this user does not own through isOneOwner. insert
 * adds the user to the owner list of an existing row or starts a new row. delete removes the user
 * from that list and drops the row only when no owner is left. The helper is static and built on
 * the first getInstance call, while each call returns a new instance.
 */
package com.gartetor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.gartetor.document.RssFavoriteInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites of one user. Each item is stored once, its owner column listing the users who
 * keep it ("u1,u2"), so one user's delete leaves the item to the others.
 */
public class SqliteFavoriteDao extends SqliteSupport {

	private static final String TABLE_NAME = "t_favorite";
	private static final String[] COLUMNS = { "news_id", "title", "cover", "pub_date", "article", "abstracts", "insert_time", "owner",
			"resource_type", "author", "isbn", "detail_url", "source", "source_url" };

	/**
	 * Static, so every instance shares it whatever username it carries.
	 */
	private static SQLiteOpenHelper mHelper;
	private String username;

	/**
	 * Reads columns by index in COLUMNS order, so the two must change together.
	 */
	private static final RowMapper<RssFavoriteInfo> MAPPER = new RowMapper<RssFavoriteInfo>() {
		@Override
		public RssFavoriteInfo mapRow(Cursor c) {
			RssFavoriteInfo info = new RssFavoriteInfo();
			info.setNewsId(c.getString(0));
			info.setTitle(c.getString(1));
			info.setCover(c.getString(2));
			info.setPubData(c.getString(3));
			info.setArticle(c.getString(4));
			info.setAbstracts(c.getString(5));
			info.setInsertTime(c.getLong(6));
			info.setOwner(c.getString(7));
			info.setResourceType(c.getInt(8));
			info.setAuthor(c.getString(9));
			info.setIsbn(c.getString(10));
			info.setDetailUrl(c.getString(11));
			info.setSource(c.getString(12));
			info.setSourceUrl(c.getString(13));
			return info;
		}
	};

	private SqliteFavoriteDao(String username) {
		this.username = username;
	}

	/**
	 * Only the first call's Context builds the helper. Each call returns a new instance holding
	 * that call's username.
	 */
	public static synchronized SqliteFavoriteDao getInstance(Context context, String username) {
		if (mHelper == null) {
			mHelper = new SQLiteOpenHelper(context.getApplicationContext(), "favorites.sqlite", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// news_id is the primary key, so there is one row per item however many users
					// keep it.
					db.execSQL("create table " + TABLE_NAME + " (" + String.join(",", COLUMNS) + ", primary key(news_id))");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return new SqliteFavoriteDao(username);
	}

	private RssFavoriteInfo getStored(String id) {
		return get(mHelper.getReadableDatabase().query(TABLE_NAME, COLUMNS, "news_id = ?", new String[] { id }, null, null, null), MAPPER);
	}

	public RssFavoriteInfo getFavoriteInfo(String id) {
		RssFavoriteInfo info = getStored(id);
		// A row kept only by other users reads as null for this user.
		return info != null && info.isOneOwner(username) ? info : null;
	}

	public boolean exist(String id) {
		return getFavoriteInfo(id) != null;
	}

	/** This user's favourites, the latest added first. */
	public List<RssFavoriteInfo> getAll() {
		List<RssFavoriteInfo> result = new ArrayList<RssFavoriteInfo>();
		for (RssFavoriteInfo info : query(new ArrayList<RssFavoriteInfo>(),
				mHelper.getReadableDatabase().query(TABLE_NAME, COLUMNS, null, null, null, null, "rowid desc"), MAPPER)) {
			if (info.isOneOwner(username)) {
				result.add(info);
			}
		}
		return result;
	}

	public boolean insert(RssFavoriteInfo info) {
		RssFavoriteInfo stored = getStored(info.getNewsId());
		// If this user already owns the item, nothing is written and true is returned.
		if (stored != null && stored.isOneOwner(username)) {
			return true;
		}
		// Example: stored owner "u1" and user u2 give "u1,u2". With no stored row, or an empty
		// owner list, the owner is just the username. The caller's info object takes the new owner
		// list.
		info.setOwner(stored == null || stored.getOwner() == null || stored.getOwner().isEmpty() ? username : stored.getOwner() + "," + username);
		// replace rewrites the whole row from info when news_id already exists, so the incoming
		// fields overwrite the stored ones. A result of -1 means the write failed.
		return mHelper.getWritableDatabase().replace(TABLE_NAME, null, initValues(info)) != -1;
	}

	public boolean delete(String id) {
		// Only an item this user owns can be deleted. Otherwise false is returned and nothing is
		// written.
		RssFavoriteInfo stored = getFavoriteInfo(id);
		if (stored == null) {
			return false;
		}
		// Removes this user from the owner list of the loaded copy. The database is changed by the
		// next write.
		stored.deleteOneOwner(username);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// With no owners left the row is deleted. Otherwise the stored row is written back with
		// the shortened owner list.
		if (stored.getOwner().isEmpty()) {
			return db.delete(TABLE_NAME, "news_id = ?", new String[] { id }) > 0;
		}
		return db.update(TABLE_NAME, initValues(stored), "news_id = ?", new String[] { id }) > 0;
	}

	private ContentValues initValues(RssFavoriteInfo info) {
		ContentValues values = new ContentValues();
		values.put("news_id", info.getNewsId());
		values.put("title", info.getTitle());
		values.put("cover", info.getCover());
		values.put("pub_date", info.getPubData());
		values.put("article", info.getArticle());
		values.put("abstracts", info.getAbstracts());
		values.put("insert_time", info.getInsertTime());
		values.put("owner", info.getOwner());
		values.put("resource_type", info.getResourceType());
		values.put("author", info.getAuthor());
		values.put("isbn", info.getIsbn());
		values.put("detail_url", info.getDetailUrl());
		values.put("source", info.getSource());
		values.put("source_url", info.getSourceUrl());
		return values;
	}
}
