package com.gartetor.scholarship.document;

import java.util.ArrayList;

/**
 * A journal article's page images: ssnum names the book, page the pages it spans ("5-12", or one
 * page "7").
 */
public class JournalDetailInfo {
	private String page;
	private String ssnum;
	private String kname;
	private String author;
	private String authorUnit;
	private String publishDate;

	/**
	 * Every page from the first to the last of the range, so "5-7" gives 5, 6, 7. Null when the
	 * range runs backwards; text that is no number throws NumberFormatException.
	 */
	public ArrayList<Integer> getPageNums() {
		String[] range = page.split("-");
		int first = Integer.parseInt(range[0].trim());
		int last = Integer.parseInt(range[range.length - 1].trim());
		if (last < first) {
			return null;
		}
		ArrayList<Integer> pageNums = new ArrayList<Integer>();
		for (int i = first; i <= last; i++) {
			pageNums.add(i);
		}
		return pageNums;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getSsnum() {
		return ssnum;
	}

	public void setSsnum(String ssnum) {
		this.ssnum = ssnum;
	}

	public String getKname() {
		return kname;
	}

	public void setKname(String kname) {
		this.kname = kname;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorUnit() {
		return authorUnit;
	}

	public void setAuthorUnit(String authorUnit) {
		this.authorUnit = authorUnit;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}
}
