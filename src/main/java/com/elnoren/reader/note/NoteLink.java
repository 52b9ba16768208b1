/*
 * Mutable holder for a note link's target: a type, a url, and an in-book page type and number. The
 * defaults are type 3, an empty url, page type 6 and page 0.
 */
package com.elnoren.reader.note;

/**
 * 笔记链接：类型 0 为网址，3 为书内页
 */
public class NoteLink {
	private int mType = 3;
	private String mURL = "";
	private int mPageType = 6;
	private int mPageNum;

	public int getmType() {
		return mType;
	}

	public void setmType(int type) {
		mType = type;
	}

	public String getmURL() {
		return mURL;
	}

	public void setmURL(String url) {
		mURL = url;
	}

	public int getmPageType() {
		return mPageType;
	}

	public void setmPageType(int pageType) {
		mPageType = pageType;
	}

	public int getmPageNum() {
		return mPageNum;
	}

	public void setmPageNum(int pageNum) {
		mPageNum = pageNum;
	}
}
