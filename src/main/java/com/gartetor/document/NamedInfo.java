/*
 * Parcelable item with an integer id and a name. toString returns the name, so lists that show
 * objects by toString display it.
 */
package com.gartetor.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 有编号和名称的条目
 */
public class NamedInfo implements Parcelable {

	protected int id;

	protected String name;

	public NamedInfo() {
	}

	/**
	 * Reads id and then name, the order writeToParcel writes them. The constructor is public, so
	 * code outside CREATOR can also rebuild from a Parcel.
	 */
	public NamedInfo(Parcel p) {
		id = p.readInt();
		name = p.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NamedInfo> CREATOR = new Parcelable.Creator<NamedInfo>() {
		@Override
		public NamedInfo createFromParcel(Parcel source) {
			return new NamedInfo(source);
		}

		@Override
		public NamedInfo[] newArray(int size) {
			return new NamedInfo[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
