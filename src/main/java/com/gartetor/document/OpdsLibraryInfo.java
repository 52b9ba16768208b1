/*
 * Carries one OPDS source between components as a Parcelable. Both convenience constructors lead
 * into the six-argument one. CREATOR rebuilds an instance by passing the Parcel reads straight
 * into that constructor, so the write order in writeToParcel must agree with its parameter order.
 */
package com.gartetor.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One OPDS book source: its name, summary, catalogue address, search template and list order. The
 * uuid is the MD5 of the catalogue address.
 */
public class OpdsLibraryInfo implements Parcelable {
	private String title;
	private String summary;
	private String mainUrl;
	private String uuid;
	private String searchUrl;
	private int order;

	public static final Creator<OpdsLibraryInfo> CREATOR = new Creator<OpdsLibraryInfo>() {

		@Override
		public OpdsLibraryInfo[] newArray(int size) {
			return new OpdsLibraryInfo[size];
		}

		@Override
		public OpdsLibraryInfo createFromParcel(Parcel source) {
			// Java evaluates arguments left to right. The five strings therefore arrive as title,
			// summary, mainUrl, uuid and searchUrl, and the int as order, matching writeToParcel.
			return new OpdsLibraryInfo(source.readString(), source.readString(), source.readString(), source.readString(),
					source.readString(), source.readInt());
		}
	};

	/**
	 * Leaves every string null and order 0 for the setters to fill.
	 */
	public OpdsLibraryInfo() {
	}

	public OpdsLibraryInfo(String title, String summary, String mainUrl, String uuid, String searchUrl) {
		// Without an order argument, the source gets 0.
		this(title, summary, mainUrl, uuid, searchUrl, 0);
	}

	public OpdsLibraryInfo(String title, String summary, String mainUrl, String uuid, String searchUrl, int order) {
		this.title = title;
		this.summary = summary;
		this.mainUrl = mainUrl;
		this.uuid = uuid;
		this.searchUrl = searchUrl;
		this.order = order;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Reordering these writes without changing the constructor's parameters would rebuild, for
		// example, summary into title.
		dest.writeString(title);
		dest.writeString(summary);
		dest.writeString(mainUrl);
		dest.writeString(uuid);
		dest.writeString(searchUrl);
		dest.writeInt(order);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
