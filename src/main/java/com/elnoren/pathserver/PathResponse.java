/*
 * Serializable so it can travel in Intent extras, as PathRequestActivity does. The fields are
 * package-private and filled directly by AsynPathRequest.parse in this package; code outside uses
 * only the getters and the two setters. pageInfo and pageType start empty rather than null.
 */
package com.elnoren.pathserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 路径服务器对一本书的应答：书目信息与下载/阅读地址
 */
public class PathResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 页类型 -> 该类型的页数 */
	public HashMap<Integer, Integer> pageInfo = new HashMap<Integer, Integer>();
	/** 页类型的顺序 */
	public List<Integer> pageType = new ArrayList<Integer>();

	/**
	 * Kept as text; PathRequestActivity parses it into the int book id.
	 */
	String ssid;
	int pages;
	int startPage;
	String bookName;
	String author;
	String publisher;
	String publishDate;
	String mediaType;
	String pdzUrl;
	String bookUrl;

	public String getSSId() {
		return ssid;
	}

	public void setSSId(String ssid) {
		this.ssid = ssid;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public int getStartPage() {
		return startPage;
	}

	public String getBookName() {
		return bookName;
	}

	public String getAuthor() {
		return author;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getPdzUrl() {
		return pdzUrl;
	}

	public String getBookUrl() {
		return bookUrl;
	}
}
