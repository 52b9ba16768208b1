/*
 * Holds one city record (the inherited id and name plus level, parent id, two pinyin strings and a
 * sort order) and carries it between Android components through a Parcel. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them, after the superclass part, so
 * that CREATOR can rebuild the same object.
 */
package com.gartetor.school.document;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartetor.document.NamedInfo;

public class CityInfo extends NamedInfo {
	private int level;
	private int parent_id;
	private String pinyin;
	private String simPin;
	private int sorder;


	public CityInfo() {
	}

	/**
	 * Reads the superclass fields first, then level, parent_id, pinyin, simPin and sorder. Any
	 * change to the order in writeToParcel must be made here too, or values land in the wrong
	 * fields.
	 */
	public CityInfo(Parcel p) {
		super(p);
		level = p.readInt();
		parent_id = p.readInt();
		pinyin = p.readString();
		simPin = p.readString();
		sorder = p.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(level);
		dest.writeInt(parent_id);
		dest.writeString(pinyin);
		dest.writeString(simPin);
		dest.writeInt(sorder);
	}

	public static final Parcelable.Creator<CityInfo> CREATOR = new Parcelable.Creator<CityInfo>() {
		@Override
		public CityInfo[] newArray(int size) {
			return new CityInfo[size];
		}

		@Override
		public CityInfo createFromParcel(Parcel in) {
			return new CityInfo(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Leaves level and sorder at 0; they get values only from their setters or from the Parcel
	 * constructor.
	 */
	public CityInfo(int id, String name, String pinyin, String simPin,
			int parent_id) {
		super();
		this.id = id;
		this.name = name;
		this.pinyin = pinyin;
		this.simPin = simPin;
		this.parent_id = parent_id;
	}

	@Override
	public String toString() {
		// The text leaves out level and sorder.
		return "CityInfo [id=" + id + ", name=" + name + ", pinyin="
				+ getPinyin() + ", pinyin_short=" + simPin + "parent_id="
				+ parent_id + "]";
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getParentId() {
		return parent_id;
	}

	public void setParentId(int parent_id) {
		this.parent_id = parent_id;
	}

	public String getSimPin() {
		return simPin;
	}

	public void setSimPin(String simPin) {
		this.simPin = simPin;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public int getSorder() {
		return sorder;
	}

	public void setSorder(int sorder) {
		this.sorder = sorder;
	}
	
}
