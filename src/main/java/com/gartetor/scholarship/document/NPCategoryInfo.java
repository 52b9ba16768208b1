/*
 * Carries one newspaper title between screens as a Parcelable, as SearchCategoryActivity does
 * under the "npCategoryInfo" extra. writeToParcel writes the four strings, and CREATOR reads them
 * back in the same order.
 */
package com.gartetor.scholarship.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One newspaper title: its id, name, ISSN and publishing period.
 */
public class NPCategoryInfo implements Parcelable {
	private String npid;
	private String npname;
	private String issn;
	private String period;

	/**
	 * Reads the strings in the order writeToParcel wrote them. Adding, dropping or moving a field
	 * on only one side shifts every later value into the wrong field.
	 */
	public static final Creator<NPCategoryInfo> CREATOR = new Creator<NPCategoryInfo>() {

		@Override
		public NPCategoryInfo[] newArray(int size) {
			return new NPCategoryInfo[size];
		}

		@Override
		public NPCategoryInfo createFromParcel(Parcel source) {
			NPCategoryInfo info = new NPCategoryInfo();
			info.npid = source.readString();
			info.npname = source.readString();
			info.issn = source.readString();
			info.period = source.readString();
			return info;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(npid);
		dest.writeString(npname);
		dest.writeString(issn);
		dest.writeString(period);
	}

	public String getNpid() {
		return npid;
	}

	public void setNpid(String npid) {
		this.npid = npid;
	}

	public String getNpname() {
		return npname;
	}

	public void setNpname(String npname) {
		this.npname = npname;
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
}
