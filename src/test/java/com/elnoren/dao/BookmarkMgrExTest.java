/*
 * Tests BookmarkMgrEx from the application's injector. A page bookmark is found only for its own
 * book, the default bookmark keeps the last page set, and deleting the page bookmark also removes
 * it by name.
 */
package com.elnoren.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;


import com.gartetor.AppTest;

import org.junit.Test;

import roboguice.RoboGuice;

public class BookmarkMgrExTest extends AppTest {

	@Test
	public void bookmarksAndLastPositionAreKeptPerBook() {
		BookmarkMgrEx mgr = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BookmarkMgrEx.class);
		assertTrue(mgr.insertNewBookmark(5, "第一章", 6, 12, null, "") > 0);
		assertTrue(mgr.existBookMarkInPage(5, 6, 12));
		assertFalse(mgr.existBookMarkInPage(6, 6, 12));

		assertTrue(mgr.setDefaultBookmark(5, 6, 20, 3, "simhei.ttf", null));
		assertTrue(mgr.setDefaultBookmark(5, 6, 30, 3, "simhei.ttf", null));
		// Setting the default twice for book 5 leaves the later page, 30; page type 6 reads back
		// as 正文页.
		assertEquals(30, mgr.getDefaultBookmark(5).get("pageNo"));
		assertEquals("正文页", mgr.getPageType(6));

		assertTrue(mgr.deleteBookMarkInPage(5, 6, 12));
		assertFalse(mgr.existBookMark(5, "第一章"));
	}
}
