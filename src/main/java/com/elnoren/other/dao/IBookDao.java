package com.elnoren.other.dao;

import android.content.Context;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.other.document.Book;

/**
 * Local book records, one per ssid. insertIfNotExist leaves an existing row unchanged.
 */
public interface IBookDao {
	
	/**
	 * 插入或忽略一条本地图书信息本地图书信息 与 书架图书一对一 ，所以去重靠SSID
	 */
	boolean insertIfNotExist(Book book);
	
	/**
	 * The Context is used to get a ContentResolver when none has been injected.
	 */
	boolean insertIfNotExist(Book book, Context context);

	Book get(int ssid, RowMapper<Book> mapper);

	boolean exist(int ssid);
	
	boolean existPath(String path);
	/**
	 * 删除图书信息
	 * @param ssid
	 * @return boolean
	 */
	boolean delete(int ssid);

	boolean deleteAllBooks();
	
	Book getBook(int ssid);
	
	/**
	 * 本地图书信息中更新一条图书信息
	 * @param book
	 * @return boolean
	 */
	boolean update(Book book);
}
