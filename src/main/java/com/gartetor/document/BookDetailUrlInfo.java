/*
 * Carries the eight links of one item between Android components as a Parcelable. writeToParcel
 * writes the strings in a fixed order, and CREATOR reads them back in that same order into a fresh
 * instance. Each link is stored as given, null or empty included.
 */
package com.gartetor.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The links of one book or article: EPUB, read, download, holdings here and elsewhere, recommend
 * to buy, delivery (first page) and comments. An empty link hides its button.
 */
public class BookDetailUrlInfo implements Parcelable {
	private String epuburl;
	private String readurl;
	private String downurl;
	private String gcurl;
	private String othergcurl;
	private String recommendBuyUrl;
	private String firsturl;
	private String commenturl;

	public static final Creator<BookDetailUrlInfo> CREATOR = new Creator<BookDetailUrlInfo>() {

		@Override
		public BookDetailUrlInfo[] newArray(int size) {
			return new BookDetailUrlInfo[size];
		}

		@Override
		public BookDetailUrlInfo createFromParcel(Parcel source) {
			// The reads must follow writeToParcel field for field. All eight are plain strings, so
			// swapping two lines, say readurl and downurl, would silently exchange those links
			// with no error.
			BookDetailUrlInfo info = new BookDetailUrlInfo();
			info.epuburl = source.readString();
			info.readurl = source.readString();
			info.downurl = source.readString();
			info.gcurl = source.readString();
			info.othergcurl = source.readString();
			info.recommendBuyUrl = source.readString();
			info.firsturl = source.readString();
			info.commenturl = source.readString();
			return info;
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A new link needs a write here and a read at the same place in createFromParcel.
		dest.writeString(epuburl);
		dest.writeString(readurl);
		dest.writeString(downurl);
		dest.writeString(gcurl);
		dest.writeString(othergcurl);
		dest.writeString(recommendBuyUrl);
		dest.writeString(firsturl);
		dest.writeString(commenturl);
	}

	public String getEpuburl() {
		return epuburl;
	}

	public void setEpuburl(String epuburl) {
		this.epuburl = epuburl;
	}

	public String getReadurl() {
		return readurl;
	}

	public void setReadurl(String readurl) {
		this.readurl = readurl;
	}

	public String getDownurl() {
		return downurl;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

	public String getGcurl() {
		return gcurl;
	}

	public void setGcurl(String gcurl) {
		this.gcurl = gcurl;
	}

	public String getOthergcurl() {
		return othergcurl;
	}

	public void setOthergcurl(String othergcurl) {
		this.othergcurl = othergcurl;
	}

	public String getRecommendBuyUrl() {
		return recommendBuyUrl;
	}

	public void setRecommendBuyUrl(String recommendBuyUrl) {
		this.recommendBuyUrl = recommendBuyUrl;
	}

	public String getFirsturl() {
		return firsturl;
	}

	public void setFirsturl(String firsturl) {
		this.firsturl = firsturl;
	}

	public String getCommenturl() {
		return commenturl;
	}

	public void setCommenturl(String commenturl) {
		this.commenturl = commenturl;
	}
}
