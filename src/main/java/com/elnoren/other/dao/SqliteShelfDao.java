/*
 * Manages shelf entries and the book rows they refer to through the shelf content URIs. insert
 * first stores or refreshes the book through IBookDao, then adds a shelf row only if none exists
 * for that ssid. Single-row writes use the simple item URI keyed by ssid, and most of them stamp
 * the update time through update. List reads use the joined URI ordered by DEFAULT_SORT_ORDER. The
 * Context overloads supply a resolver, and a book DAO, when injection has not; the plain methods
 * use contentResolver directly, so an overload must run first in that case.
 */
package com.elnoren.other.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.elnoren.core.dao.DefaultRowMapper;
import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.elnoren.other.dao.DbDescription.T_Shelf;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架图书信息操作持久层（书架表与图书表）
 */
@Singleton
public class SqliteShelfDao extends SqliteSupport implements IShelfDao {

	@Inject
	protected ContentResolver contentResolver;

	@Inject
	protected IBookDao bookDao;

	/**
	 * 图书表的全部列加上书架的下载标记、分类与协议
	 */
	public static final RowMapper<Book> BOOK_INFO_MAPPER = new DefaultRowMapper<Book>() {
		@Override
		public Book mapRow(Cursor cursor) throws SQLiteException {
			// Book columns are read by the book table's mapper and the shelf columns are added on
			// top, so this mapper needs a cursor from the joined URI.
			Book book = SqliteBookDao.BOOK_INFO_MAPPER.mapRow(cursor);
			book.completed = getInt(cursor, T_Shelf.DOWNLOAD_COMPLETED);
			book.classify = getString(cursor, T_Shelf.CLASSIFY);
			book.bookProtocol = getString(cursor, T_Shelf.BOOK_PROTOCOL);
			return book;
		}
	};

	/**
	 * Takes the context's resolver only when none was injected; an injected one is kept.
	 */
	private ContentResolver resolver(Context context) {
		if (contentResolver == null) {
			contentResolver = context.getContentResolver();
		}
		return contentResolver;
	}

	/**
	 * The ssid becomes the URI's last segment, which the provider uses as the row key.
	 */
	private static Uri simpleUri(int ssid) {
		return Uri.withAppendedPath(ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S, String.valueOf(ssid));
	}

	/**
	 * The caller's values are modified in place by adding the update time, so every write through
	 * here refreshes it.
	 */
	private void update(int ssid, ContentValues values) {
		values.put(T_Shelf.UPDATETIME, System.currentTimeMillis());
		contentResolver.update(simpleUri(ssid), values, null, null);
	}

	@Override
	public void updateClassify(int ssid, String classify) {
		ContentValues values = new ContentValues();
		values.put(T_Shelf.CLASSIFY, classify);
		update(ssid, values);
	}

	@Override
	public boolean insert(Book book) {
		// false from insertIfNotExist means the book row was already there, so it is refreshed
		// instead.
		if (!bookDao.insertIfNotExist(book)) {
			bookDao.update(book);
		}
		return insertShelfAddBook(book);
	}

	@Override
	public boolean insert(Book book, Context context) {
		resolver(context);
		// Without injection there is no book DAO, so one is created here.
		if (bookDao == null) {
			bookDao = new SqliteBookDao();
		}
		if (!bookDao.insertIfNotExist(book, context)) {
			bookDao.update(book);
		}
		return insertShelfAddBook(book);
	}

	@Override
	public boolean insertShelfAddBook(Book book) {
		// Duplicate ssid: nothing is written and false is returned, even if the book row was just
		// updated.
		if (isExist(book.ssid)) {
			return false;
		}
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(T_Shelf.SSID, book.ssid);
		values.put(T_Shelf.DOWNLOAD_COMPLETED, book.completed);
		values.put(T_Shelf.CLASSIFY, book.classify);
		values.put(T_Shelf.BOOK_PROTOCOL, book.bookProtocol);
		// Order is the time in seconds, so later additions get larger values.
		values.put(T_Shelf.ORDER, now / 1000);
		values.put(T_Shelf.INSERTTIME, now);
		values.put(T_Shelf.UPDATETIME, now);
		return contentResolver.insert(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S, values) != null;
	}

	@Override
	public boolean delete(int ssid) {
		// Removes only the shelf row; the book row stays.
		return contentResolver.delete(simpleUri(ssid), null, null) > 0;
	}

	@Override
	public boolean delete(int ssid, Context context) {
		resolver(context);
		return delete(ssid);
	}

	@Override
	public void updateLastestTime(int ssid) {
		// Empty values still get the update time, so only UPDATETIME changes.
		update(ssid, new ContentValues());
	}

	@Override
	public void updateOrder(int ssid, int orderBy) {
		ContentValues values = new ContentValues();
		values.put(T_Shelf.ORDER, orderBy);
		update(ssid, values);
	}

	@Override
	public void updateCompletedFlag(int ssid) {
		// Uses 1, the completed value documented on Book.completed.
		updateCompletedFlag(ssid, 1);
	}

	@Override
	public void updateCompletedFlag(int ssid, int completed) {
		ContentValues values = new ContentValues();
		values.put(T_Shelf.DOWNLOAD_COMPLETED, completed);
		update(ssid, values);
	}

	@Override
	public boolean updateBookProtocol(int ssid, String bookProtocol) {
		ContentValues values = new ContentValues();
		values.put(T_Shelf.BOOK_PROTOCOL, bookProtocol);
		// Sets the time itself because it bypasses update in order to report whether any row
		// changed.
		values.put(T_Shelf.UPDATETIME, System.currentTimeMillis());
		return contentResolver.update(simpleUri(ssid), values, null, null) > 0;
	}

	@Override
	public List<Book> getAllshelfbooks() {
		// Uses the joined URI so BOOK_INFO_MAPPER sees both book and shelf columns.
		return query(new ArrayList<Book>(), contentResolver.query(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI, null, null, null,
				T_Shelf.DEFAULT_SORT_ORDER), BOOK_INFO_MAPPER);
	}

	@Override
	public void changeClassify(String oldClassify, String newClassify) {
		ContentValues values = new ContentValues();
		values.put(T_Shelf.CLASSIFY, newClassify);
		// One statement moves every shelf row from the old classify value to the new one; rows
		// with other values are untouched.
		contentResolver.update(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S, values, T_Shelf.CLASSIFY + "=?", new String[] {oldClassify});
	}

	@Override
	public Book get(int ssid, RowMapper<Book> mapper) {
		Uri uri = Uri.withAppendedPath(ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI, String.valueOf(ssid));
		// The joined item URI gives the mapper book and shelf columns for this ssid.
		return get(contentResolver.query(uri, null, null, null, null), mapper);
	}

	@Override
	public List<Book> getBooksByClassify(String classify, RowMapper<Book> mapper) {
		return getBooksInClassifies(new String[] {classify}, mapper);
	}

	@Override
	public List<Book> getBooksInClassifies(String[] uuids, RowMapper<Book> mapper) {
		// One placeholder per value: three uuids give IN (?,?,?), bound in array order.
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < uuids.length; i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		return query(new ArrayList<Book>(), contentResolver.query(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI, null,
				T_Shelf.CLASSIFY + " IN (" + in + ")", uuids, T_Shelf.DEFAULT_SORT_ORDER), mapper);
	}

	@Override
	public boolean isExist(int ssid) {
		// Queries the simple item URI, so only the shelf table is checked.
		return exist(contentResolver.query(simpleUri(ssid), null, null, null, null));
	}

	@Override
	public boolean isExist(int ssid, Context context) {
		resolver(context);
		return isExist(ssid);
	}

	@Override
	public boolean deleteAllShelfBooks() {
		// Clears shelf rows only; book rows remain.
		return contentResolver.delete(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S, null, null) > 0;
	}
}
