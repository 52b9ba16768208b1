/*
 * Stores reading position and source for recently read books through the recent-books URI, which
 * the provider reads as a left join with the book table. Every read goes through recent, newest
 * updateTime first, and maps rows with the caller's RowMapper. insertOrUpdate tries an update by
 * ssid first and inserts only when no row changed.
 */
package com.elnoren.other.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.elnoren.other.dao.DbDescription.T_Books;
import com.elnoren.other.dao.DbDescription.T_Recent;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近阅读的图书（阅读位置与来源），查询时连同图书表的信息
 */
@Singleton
public class SqliteRecentBookDao extends SqliteSupport implements IRecentBookDao {

	@Inject
	protected ContentResolver contentResolver;

	/**
	 * Shared by writes and single lookups; the ssid is passed as a string argument.
	 */
	private static final String BY_SSID = T_Recent.SSID + "=?";

	/**
	 * Queries the joined URI sorted by update time descending and lets SqliteSupport fill a new
	 * list using the mapper.
	 */
	private List<Book> recent(String selection, String[] args, RowMapper<Book> mapper) {
		return query(new ArrayList<Book>(), contentResolver.query(ConstantModule.RecentProviderModel_RECENT_BOOKS_URI, null,
				selection, args, T_Recent.UpdateTime + " desc"), mapper);
	}

	@Override
	public List<Book> getAllRecentBook(RowMapper<Book> mapper) {
		return recent(null, null, mapper);
	}

	@Override
	public List<Book> getLocalRecentBooks(RowMapper<Book> mapper) {
		// Same as getRecentBooks with fromType 0.
		return getRecentBooks(0, mapper);
	}

	@Override
	public List<Book> getRecentBooks(int fromType, RowMapper<Book> mapper) {
		return recent(T_Recent.FromType + "=?", new String[] {String.valueOf(fromType)}, mapper);
	}

	@Override
	public boolean insertOrUpdate(Book book) {
		// One timestamp serves both times, so a newly inserted row starts with insert and update
		// time equal.
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(T_Recent.PageType, book.pageType);
		values.put(T_Recent.PageNo, book.pageNo);
		values.put(T_Recent.FromType, book.fromType);
		values.put(T_Recent.ExtInfo, book.extInfo);
		values.put(T_Recent.UpdateTime, now);
		// A positive count means the row existed; it keeps its original ssid and insert time.
		if (contentResolver.update(ConstantModule.RecentProviderModel_RECENT_BOOKS_URI, values, BY_SSID,
				new String[] {String.valueOf(book.ssid)}) > 0) {
			return true;
		}
		// ssid and insert time are added only on the insert path.
		values.put(T_Recent.SSID, book.ssid);
		values.put(T_Recent.InsertTime, now);
		return contentResolver.insert(ConstantModule.RecentProviderModel_RECENT_BOOKS_URI, values) != null;
	}

	@Override
	public boolean updatePageNum(String bookPath, int pageNumber) {
		ContentValues values = new ContentValues();
		values.put(T_Books.PAGENUM, pageNumber);
		// The book path becomes the URI's last segment, and the provider decodes that segment as
		// the key value.
		Uri uri = Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, bookPath);
		return contentResolver.update(uri, values, null, null) > 0;
	}

	@Override
	public Book get(int ssid, RowMapper<Book> rowMapper) {
		// Takes the first row, which is the newest because recent sorts descending.
		List<Book> books = recent(BY_SSID, new String[] {String.valueOf(ssid)}, rowMapper);
		return books.isEmpty() ? null : books.get(0);
	}

	@Override
	public boolean delete(int ssid) {
		return contentResolver.delete(ConstantModule.RecentProviderModel_RECENT_BOOKS_URI, BY_SSID, new String[] {String.valueOf(ssid)}) > 0;
	}

	@Override
	public boolean deleteAllRecentBook() {
		// Returns false when there was nothing to delete.
		return contentResolver.delete(ConstantModule.RecentProviderModel_RECENT_BOOKS_URI, null, null) > 0;
	}
}
