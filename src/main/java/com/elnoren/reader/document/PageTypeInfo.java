/*
 * Holds a page type with start-page and total-page values, all zero by default.
 */
package com.elnoren.reader.document;

public class PageTypeInfo {
	public int mPageType;
	public int mStartPage;
	public int mTotalPage;
}
