package com.elnoren.other.dao;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.other.document.Book;

import java.util.List;

/**
 * Recent-reading records. Most calls key on ssid, but updatePageNum keys on bookPath. fromType
 * picks one source of recent books, and deleteAllRecentBook clears every one.
 */
public interface IRecentBookDao {
	/**
	 * 获得所有最近阅读的图书信息
	 * @param mapper
	 * @return
	 */
	List<Book> getAllRecentBook(RowMapper<Book> mapper);
	
	/**
	 * 获得本地最近阅读的图书信息
	 * @param mapper
	 * @return
	 */
	List<Book> getLocalRecentBooks(final RowMapper<Book> mapper);

	/**
	 * 获得共享最近阅读的图书信息
	 * @param mapper
	 * @param fromType
	 * @return
	 */
	List<Book> getRecentBooks(final int fromType, final RowMapper<Book> mapper);

	/**
	 * 最近阅读图书
	 * @param book
	 * @return boolean
	 */
	boolean insertOrUpdate(Book book);
	
	/**
	 * 更新页码
	 * @param bookPath
	 * @param pageNumber
	 */
	boolean updatePageNum(String bookPath, int pageNumber);
	
	/**
	 * 根据ssid获取书籍信息
	 * @param rowMapper
	 * @param ssid
	 * @return
	 */
	Book get(int ssid, RowMapper<Book> rowMapper);
	
	/**
	 * 根据ssid删除书籍
	 * @param ssid
	 * @return
	 */
	boolean delete(int ssid);

	/**
	 * 清空最近阅读的图书信息
	 * @return
	 */
	boolean deleteAllRecentBook();
}
