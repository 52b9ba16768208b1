/*
 * Reads and writes local book records through a ContentResolver using three URIs: book by id, all
 * books, and book by path. For the id-based URIs the SSID is appended as a path segment. Row
 * mappers turn cursor rows into Book objects; getBook uses the short mapper. Insert and update
 * first check by SSID, so insertIfNotExist leaves an existing row alone and update does nothing
 * for a missing one. The Context overloads take the resolver from the Context when injection left
 * it null and keep it for later calls.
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
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 *	图书信息操作持久层（添加、删除、更新、查询图书信息，根据图书SSID匹配等操作）
 */
@Singleton
public class SqliteBookDao extends SqliteSupport implements IBookDao {

	/**
	 * Guice fills this on injection; the Context overloads cover the case where it is still null.
	 */
	@Inject
	protected ContentResolver contentResolver;
	
	/**
	 * The short mapper fills only the id, title, author, type and path, so the other Book fields
	 * keep their default values.
	 */
	public static final RowMapper<Book> BOOK_SIMPLE_INFO_MAPPER = new DefaultRowMapper<Book>() {

		@Override
		public Book mapRow(Cursor cursor) throws SQLiteException {
			Book book = new Book();
			book.ssid = getInt(cursor, "_id");
			book.title = getString(cursor, "title");
			book.author = getString(cursor, "author");
			book.author = getString(cursor, "author");
			book.bookType = getInt(cursor, "bookType");
			book.bookPath = getString(cursor, "bookPath");
			return book;
		}
	};
	
	public static final RowMapper<Book> BOOK_INFO_MAPPER = new DefaultRowMapper<Book>() {
		@Override
		public Book mapRow(Cursor cursor) throws SQLiteException {
			Book book = new Book();
			book.ssid = getInt(cursor, "_id");
			book.title = getString(cursor, "title");
			book.author = getString(cursor, "author");
			book.publisher = getString(cursor, "publisher");
			book.publishdate = getString(cursor, "publishdate");
			book.subject = getString(cursor, "subject");
			book.pageNum = getInt(cursor, "pageNum");
			book.startPage = getInt(cursor, "startPage");
			book.bookType = getInt(cursor, "bookType");
			book.bookPath = getString(cursor, "bookPath");
			return book;
		}
	};
	
	/**
	 * This returns true when the query yields at least one row, and it closes the cursor itself in
	 * the finally block.
	 */
	public boolean isExist(int ssid) {
		Uri uri =  Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, String.valueOf(ssid));
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		try {
			return cursor.moveToNext();
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Cursor handling and mapping are left to the inherited get(Cursor, RowMapper).
	 */
	@Override
	public Book get(int ssid, RowMapper<Book> mapper) {
		Uri uri =  Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, String.valueOf(ssid));
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		return get(cursor, mapper);
	}
	
	@Override
	public Book getBook(int ssid) {
		return get(ssid, BOOK_SIMPLE_INFO_MAPPER);
	}
	
	@Override
	public boolean exist(int ssid) {
		Uri uri =  Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, String.valueOf(ssid));
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		return exist(cursor);
	}
	
	@Override
	public boolean deleteAllBooks() {
		// The result is true only if at least one row was removed, so an already empty table gives
		// false.
		return contentResolver.delete(ConstantModule.BooksProviderModel_ALL_BOOKS_URI, null, null) > 0;
	}

	@Override
	public boolean delete(int ssid) {
		Uri uri =  Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, String.valueOf(ssid));
		// The result is false when no row has this SSID.
		return contentResolver.delete(uri, null, null) > 0;
	}

	
	@Override
	public boolean update(Book book) {
		boolean result = false;
		// Update runs only when the row exists, so a missing SSID gives false. The result is true
		// once the resolver call returns, whatever row count it reports.
		if (isExist(book.ssid)) {
			ContentValues values = new ContentValues();
			values.put("title", book.title);
			values.put("author", book.author);
			values.put("subject", book.subject);
			values.put("publisher", book.publisher);
			values.put("publishdate", book.publishdate);
			// "_id" is written with the same SSID that is in the URI, so the row keeps its key.
			values.put("_id", book.ssid);
			values.put("pageNum", book.pageNum);
			values.put("startPage", book.startPage);
			values.put("bookType", book.bookType);
			values.put("bookPath", book.bookPath);
			try {
				Uri uri =  Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, String.valueOf(book.ssid));
				contentResolver.update(uri, values, null, null);
				result = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	
	@Override
	public boolean insertIfNotExist(Book book) {
		boolean result = false;
		// An SSID that already exists gives false without touching the stored row, so the first
		// record inserted for an SSID is kept.
		if (!isExist(book.ssid)) {
			ContentValues values = new ContentValues();
			values.put("title", book.title);
			values.put("author", book.author);
			values.put("subject", book.subject);
			values.put("publisher", book.publisher);
			values.put("publishdate", book.publishdate);
			values.put("_id", book.ssid);
			values.put("pageNum", book.pageNum);
			values.put("startPage", book.startPage);
			values.put("bookType", book.bookType);
			values.put("bookPath", book.bookPath);
			try {
				contentResolver.insert(ConstantModule.BooksProviderModel_ALL_BOOKS_URI, values);
				result = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	
	@Override
	public boolean insertIfNotExist(Book book, Context context) {
		boolean result = false;
		if (!isExist(book.ssid, context)) {
			ContentValues values = new ContentValues();
			values.put("title", book.title);
			values.put("author", book.author);
			values.put("subject", book.subject);
			values.put("publisher", book.publisher);
			values.put("publishdate", book.publishdate);
			values.put("_id", book.ssid);
			values.put("pageNum", book.pageNum);
			values.put("startPage", book.startPage);
			values.put("bookType", book.bookType);
			values.put("bookPath", book.bookPath);
			try {
				if (contentResolver == null) {
					contentResolver = context.getContentResolver();
				}
				contentResolver.insert(ConstantModule.BooksProviderModel_ALL_BOOKS_URI, values);
				result = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * When the injected resolver is null, this assigns one from the Context and keeps it in the
	 * field for every later call.
	 */
	public boolean isExist(int ssid, Context context) {
		Uri uri =  Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, String.valueOf(ssid));
		if (contentResolver == null) {
			contentResolver = context.getContentResolver();
		}
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		return exist(cursor);
	}
	
	@Override
	public boolean existPath(String path) {
		String encode = path;
		try {
			// The path is URL-encoded as UTF-8 so that it forms one URI path segment; for example,
			// "/sdcard/a b.pdf" becomes "%2Fsdcard%2Fa+b.pdf". If encoding fails, the raw path is
			// used.
			encode = URLEncoder.encode(path, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Uri uri =  Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_PATH_URI, encode);
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		return exist(cursor);
	}
}
