/*
 * Parcelable holder for an area's id, name, logo and per-channel domains, letting an area travel
 * in an Intent extra, as SelectSchoolActivity does with "areaInfo". NamedInfo parcels id and name
 * first, and this class appends its eight strings after them.
 */
package com.gartetor.school.document;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartetor.document.NamedInfo;

/**
 * 地区：各资源频道的域名
 */
public class AreaInfo extends NamedInfo {

	private String logo;

	private String domain;

	private String bookDomain;

	private String engDomain;

	private String jourDomain;

	private String npDomain;

	private String qwDomain;

	private String wapDomain;

	/**
	 * Leaves every field null, for callers that fill it through setters.
	 */
	public AreaInfo() {
	}

	/**
	 * Note the argument order: logo comes before name here, although the fields list name
	 * elsewhere, so two adjacent Strings are easy to swap.
	 */
	public AreaInfo(int id, String logo, String name, String domain, String bookDomain,
			String engDomain, String jourDomain, String npDomain, String qwDomain, String wapDomain) {
		this.id = id;
		this.name = name;
		this.logo = logo;
		this.domain = domain;
		this.bookDomain = bookDomain;
		this.engDomain = engDomain;
		this.jourDomain = jourDomain;
		this.npDomain = npDomain;
		this.qwDomain = qwDomain;
		this.wapDomain = wapDomain;
	}

	/**
	 * Reads NamedInfo's part first, then the eight strings in exactly the order writeToParcel
	 * wrote them. A new field must go in the same position in both methods, or every later field
	 * shifts.
	 */
	public AreaInfo(Parcel p) {
		super(p);
		logo = p.readString();
		domain = p.readString();
		bookDomain = p.readString();
		engDomain = p.readString();
		jourDomain = p.readString();
		npDomain = p.readString();
		qwDomain = p.readString();
		wapDomain = p.readString();
	}

	/**
	 * Must stay in step with the Parcel constructor: the superclass part first, then logo through
	 * wapDomain.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(logo);
		dest.writeString(domain);
		dest.writeString(bookDomain);
		dest.writeString(engDomain);
		dest.writeString(jourDomain);
		dest.writeString(npDomain);
		dest.writeString(qwDomain);
		dest.writeString(wapDomain);
	}

	/**
	 * Looked up by name by the Parcelable machinery to rebuild an AreaInfo, for example from an
	 * Intent extra.
	 */
	public static final Parcelable.Creator<AreaInfo> CREATOR = new Parcelable.Creator<AreaInfo>() {
		@Override
		public AreaInfo createFromParcel(Parcel source) {
			return new AreaInfo(source);
		}

		@Override
		public AreaInfo[] newArray(int size) {
			return new AreaInfo[size];
		}
	};

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getBookDomain() {
		return bookDomain;
	}

	public void setBookDomain(String bookDomain) {
		this.bookDomain = bookDomain;
	}

	public String getEngDomain() {
		return engDomain;
	}

	public void setEngDomain(String engDomain) {
		this.engDomain = engDomain;
	}

	public String getJourDomain() {
		return jourDomain;
	}

	public void setJourDomain(String jourDomain) {
		this.jourDomain = jourDomain;
	}

	public String getNpDomain() {
		return npDomain;
	}

	public void setNpDomain(String npDomain) {
		this.npDomain = npDomain;
	}

	public String getQwDomain() {
		return qwDomain;
	}

	public void setQwDomain(String qwDomain) {
		this.qwDomain = qwDomain;
	}

	public String getWapDomain() {
		return wapDomain;
	}

	public void setWapDomain(String wapDomain) {
		this.wapDomain = wapDomain;
	}

	@Override
	public String toString() {
		// Lists every field, including those inherited from NamedInfo, for logging.
		return "AreaInfo [id=" + id + ", name=" + name + ", logo=" + logo + ", domain=" + domain
				+ ", bookDomain=" + bookDomain + ", engDomain=" + engDomain + ", jourDomain=" + jourDomain
				+ ", npDomain=" + npDomain + ", qwDomain=" + qwDomain + ", wapDomain=" + wapDomain + "]";
	}
}
