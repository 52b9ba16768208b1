/*
 * Checks the shelf, book and recent-book DAOs, each taken from the RoboGuice injector of the
 * Robolectric application. The first test covers a shelf insert, a path lookup, flag and classify
 * updates, and a delete; the second covers recent-reading upserts.
 */
package com.elnoren.other.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;


import com.elnoren.other.document.Book;
import com.gartetor.AppTest;

import org.junit.Test;

import roboguice.RoboGuice;

public class BookDaoTest extends AppTest {

	private <T> T get(Class<T> type) {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
	}

	@Test
	public void shelfBookIsStoredWithItsPathAndFlags() {
		IShelfDao shelfDao = get(IShelfDao.class);
		IBookDao bookDao = get(IBookDao.class);
		Book book = new Book();
		book.ssid = 12;
		book.title = "书";
		book.bookType = 2;
		book.bookPath = "/sdcard/a b+c.pdf";
		book.bookProtocol = "proto";
		assertTrue(shelfDao.insert(book));
		assertTrue(bookDao.existPath("/sdcard/a b+c.pdf"));
		// The lookup is exact: a path with a space where the stored one has a plus is not found.
		assertFalse(bookDao.existPath("/sdcard/a b c.pdf"));

		shelfDao.updateCompletedFlag(12);
		shelfDao.updateClassify(12, "c1");
		Book stored = shelfDao.get(12, SqliteShelfDao.BOOK_INFO_MAPPER);
		assertEquals("书", stored.title);
		assertEquals(1, stored.completed);
		assertEquals("proto", stored.bookProtocol);
		// updateClassify put the book in c1, so a query over c0 and c1 finds only that book.
		assertEquals(1, shelfDao.getBooksInClassifies(new String[] {"c0", "c1"}, SqliteShelfDao.BOOK_INFO_MAPPER).size());

		assertTrue(shelfDao.delete(12));
		assertTrue(shelfDao.getAllshelfbooks().isEmpty());
		// Deleting from the shelf leaves the book row itself, so exist still finds ssid 12.
		assertTrue(bookDao.exist(12));
	}

	@Test
	public void recentReadingKeepsOneRowPerBook() {
		IRecentBookDao recentDao = get(IRecentBookDao.class);
		Book book = new Book();
		book.ssid = 7;
		book.pageNo = 3;
		recentDao.insertOrUpdate(book);
		book.pageNo = 9;
		book.fromType = 2;
		recentDao.insertOrUpdate(book);
		// Both calls use ssid 7, so the second updates the row instead of adding one, and its
		// fromType 2 is what getRecentBooks(2) matches.
		assertEquals(1, recentDao.getAllRecentBook(SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER).size());
		assertEquals(1, recentDao.getRecentBooks(2, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER).size());
		assertTrue(recentDao.getLocalRecentBooks(SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER).isEmpty());
		assertTrue(recentDao.delete(7));
	}
}
