/*
 * Page type and page number; the no-argument constructor gives type 6 and page 1.
 */
package com.elnoren.reader.document;

/**
 * 页类型与页码
 */
public class PageInfo {
	public int pageType = 6;
	public int pageNo = 1;

	public PageInfo() {
	}

	public PageInfo(int pageType, int pageNo) {
		this.pageType = pageType;
		this.pageNo = pageNo;
	}
}
