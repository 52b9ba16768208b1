package com.elnoren.other.dao;

import android.content.Context;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.other.document.Book;

import java.util.List;

/**
 * Bookshelf entries, one per ssid, each carrying a classify, an order value, a protocol and a
 * download-completed flag.
 */
public interface IShelfDao {
	
	/**
	 * 该Book 可以作为一个默认分类进入该分类书架图书
	 * @param ssid
	 * @param classify
	 */
	void updateClassify(int ssid, String classify);
	
	/**
	 * 向书架加入图书信息
	 */
	boolean insert(Book book);
	
	/**
	 * The Context overloads let callers work without an injected resolver.
	 */
	boolean insert(Book book, Context context);
	
	/**
	 * 书架添加书籍
	 * @param book
	 * @return
	 */
	boolean insertShelfAddBook(Book book);
	
	/**
	 * 删除一条书架图书信息
	 */
	boolean delete(final int ssid);
	
	boolean delete(final int ssid, Context context);
	
	/**
	 * 更新书架图书的访问时间 图书置顶
	 */
	void updateLastestTime(int ssid);
	
	/**
	 * 更新书架图书位置，指针，
	 * 
	 * @param orderBy
	 */
	void updateOrder(int ssid, int orderBy);
	
	/**
	 * 根据ssid 更新书架图书pdf下载
	 */
	void updateCompletedFlag(int ssid);
	
	/**
	 * Sets the completed flag to the given value instead of a fixed one.
	 */
	void updateCompletedFlag(final int ssid, final int completed);
	
	/**
	 * 根据ssid 更新书架图书协议
	 */
	boolean updateBookProtocol(int ssid, String bookProtocol);

	/**
	 * 获得所有书架图书信息
	 */
	List<Book> getAllshelfbooks();
	
	/**
	 * 移动分类
	 */
	void changeClassify(String oldClassify, String newClassify);

	Book get(int ssid, RowMapper<Book> mapper);

	/**
	 * 根据默认分类进入该分类书架图书
	 */
	List<Book> getBooksByClassify(String classify, RowMapper<Book> mapper);

	/**
	 * Returns the books whose classify is any of the given classify uuids.
	 */
	List<Book> getBooksInClassifies(String[] uuids, RowMapper<Book> mapper);

	/**
	 * 书架中是否存在该图书
	 * @param ssid
	 * @return
	 */
	public boolean isExist(int ssid);
	
	public boolean isExist(int ssid, Context context);
	
	/**
	 * 删除所有书架图书
	 */
	boolean deleteAllShelfBooks();
}
