/*
 * Serializable record of one book, filled from the book, shelf and recent tables and passed
 * between screens. Fields are public, and many also have accessors. Identity is the ssid alone,
 * and equals and hashCode both use it. So two instances with different titles but the same ssid
 * count as one in sets and maps.
 */
package com.elnoren.other.document;

import java.io.Serializable;

/**
 * 图书信息
 */
public class Book implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 文件类型的扩展名，下标即bookType */
	public static String[] exts = {".pdz", ".epub", ".pdf", ".pdg", ".txt", ".pdzx"};

	/**
	 * Book id; the only field used by equals and hashCode.
	 */
	public int ssid;
	public String title;
	public String author;
	public String publisher;
	public String publishdate;
	public String subject;
	public int pageNum;
	public int startPage;
	public int bookType;
	public String bookPath;
	public String bookProtocol;
	public String classify;
	/** 0 下载中，1 已完成 */
	public int completed;
	public String cover;
	/**
	 * Raw cover bytes; serialized along with the rest, so they add to the size of any extra that
	 * carries a Book.
	 */
	public byte[] coverData;
	public String extInfo;
	/**
	 * Source of a recent entry; 0 is what getLocalRecentBooks selects.
	 */
	public int fromType;
	/**
	 * Reading position written to the recent table together with pageType.
	 */
	public int pageNo;
	public int pageType;
	public String pdzUrl;

	/** 由扩展名得到文件类型，未知为-1 */
	public static int getBookType(String ext) {
		// Case is ignored: ".PDF" gives 2, while "pdf" without the dot and null both give -1.
		for (int i = 0; i < exts.length; i++) {
			if (exts[i].equalsIgnoreCase(ext)) {
				return i;
			}
		}
		return -1;
	}

	public int getSsid() {
		return ssid;
	}

	public void setSsid(int ssid) {
		this.ssid = ssid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getPublishdate() {
		return publishdate;
	}

	public void setPublishdate(String publishdate) {
		this.publishdate = publishdate;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	public String getBookPath() {
		return bookPath;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	public String getBookProtocol() {
		return bookProtocol;
	}

	public int getCompleted() {
		return completed;
	}

	public void setCompleted(int completed) {
		this.completed = completed;
	}

	/** 同一ssid即同一本书 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Book && ((Book) o).ssid == ssid;
	}

	@Override
	public int hashCode() {
		// Returning ssid keeps hashCode consistent with equals.
		return ssid;
	}
}
