/*
 * Parcelable pair of a display name and an address. Both values are fixed at construction, since
 * only getters are offered.
 */
package com.gartetor.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 个人中心的一个链接：名称与借阅信息页的地址
 */
public class PersonalCenterInfo implements Parcelable {

	private String showName;

	private String opaclendurl;

	public PersonalCenterInfo(String showName, String opaclendurl) {
		this.showName = showName;
		this.opaclendurl = opaclendurl;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(showName);
		dest.writeString(opaclendurl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PersonalCenterInfo> CREATOR = new Parcelable.Creator<PersonalCenterInfo>() {
		@Override
		public PersonalCenterInfo createFromParcel(Parcel source) {
			// The two reads run left to right, giving showName then opaclendurl, the order
			// writeToParcel writes them. Swapping the writes would swap the two values.
			return new PersonalCenterInfo(source.readString(), source.readString());
		}

		@Override
		public PersonalCenterInfo[] newArray(int size) {
			return new PersonalCenterInfo[size];
		}
	};

	public String getShowName() {
		return showName;
	}

	public String getOpaclendurl() {
		return opaclendurl;
	}
}
