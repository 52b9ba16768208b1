/*
 * Holds one journal's id, name, ISSN, period and cover link, and carries them between components
 * as a Parcelable.
 */
package com.gartetor.scholarship.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One journal title: its id, name, ISSN, publishing period and cover link.
 */
public class JourCategoryInfo implements Parcelable {
	private String magid;
	private String magname;
	private String issn;
	private String period;
	private String imgLink;

	public static final Creator<JourCategoryInfo> CREATOR = new Creator<JourCategoryInfo>() {

		@Override
		public JourCategoryInfo[] newArray(int size) {
			return new JourCategoryInfo[size];
		}

		@Override
		public JourCategoryInfo createFromParcel(Parcel source) {
			// Fields are read in the order writeToParcel writes them: magid, magname, issn,
			// period, imgLink. Changing one order without the other puts values in the wrong
			// fields.
			JourCategoryInfo info = new JourCategoryInfo();
			info.magid = source.readString();
			info.magname = source.readString();
			info.issn = source.readString();
			info.period = source.readString();
			info.imgLink = source.readString();
			return info;
		}
	};

	@Override
	public int describeContents() {
		// 0 means nothing in the parcel is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString and readString write a null field and read it back as null.
		dest.writeString(magid);
		dest.writeString(magname);
		dest.writeString(issn);
		dest.writeString(period);
		dest.writeString(imgLink);
	}

	public String getMagid() {
		return magid;
	}

	public void setMagid(String magid) {
		this.magid = magid;
	}

	public String getMagname() {
		return magname;
	}

	public void setMagname(String magname) {
		this.magname = magname;
	}

	public String getIssn() {
		return issn;
	}

	public void setIssn(String issn) {
		this.issn = issn;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getImgLink() {
		return imgLink;
	}

	public void setImgLink(String imgLink) {
		this.imgLink = imgLink;
	}
}
