/*
 * Holds one school record and carries it through a Parcel: the inherited id and name plus logo,
 * catalogue URL, domain, area and city ids, three login hint texts, an extra field and two pinyin
 * strings. The two value constructors fill only some of the fields and leave the rest null or 0
 * for the setters to fill later. The Parcel constructor and writeToParcel share one fixed field
 * order, and CREATOR relies on it to rebuild the object on the receiving side.
 */
package com.gartetor.school.document;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartetor.document.NamedInfo;

public class SchoolInfo extends NamedInfo {
	
	private String logo;
	
	private String opacUrl;
	
	private String domain;
	
	private int areaId;

	private int cityId;
	
	private String usernameNote;
	
	private String passwordNote;
	
	private String loginNote;
	
	private String extendfield;
	
	private String pinyin;
	
	private String simPin;

	public SchoolInfo() {
	}

	/**
	 * The display name arrives as title and is stored in the inherited name field; pinyin and
	 * simPin stay null.
	 */
	public SchoolInfo(int id, String title, String logo, String opacUrl,
			String domain, int areaId, int cityId, String usernameNote,
			String passwordNote, String loginNote,String extendfield) {
		super();
		this.id = id;
		this.name = title;
		this.logo = logo;
		this.opacUrl = opacUrl;
		this.domain = domain;
		this.cityId = cityId;
		this.areaId = areaId;
		this.usernameNote = usernameNote;
		this.passwordNote = passwordNote;
		this.loginNote = loginNote;
		this.extendfield = extendfield;
	}

	/**
	 * Reads the superclass part, then logo, opacUrl, domain, areaId, cityId, the three notes,
	 * extendfield, pinyin and simPin, matching writeToParcel exactly. The two ints sit between
	 * strings, so reordering or changing a type on one side would misread every later field.
	 */
	public SchoolInfo(Parcel p) {
		super(p);
		logo = p.readString();
		opacUrl = p.readString();
		domain = p.readString();
		areaId = p.readInt();
		cityId = p.readInt();
		usernameNote = p.readString();
		passwordNote = p.readString();
		loginNote = p.readString();
		extendfield = p.readString();
		pinyin = p.readString();
		simPin = p.readString();	
	}

	/**
	 * Short form that sets only id, name, logo and catalogue URL; every other field stays null or
	 * 0.
	 */
	public SchoolInfo(int id, String name, String logo, String opacUrl) {
		super();
		this.id = id;
		this.name = name;
		this.logo = logo;
		this.opacUrl = opacUrl;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(logo);
		dest.writeString(opacUrl);
		dest.writeString(domain);
		dest.writeInt(areaId);
		dest.writeInt(cityId);
		dest.writeString(usernameNote);
		dest.writeString(passwordNote);
		dest.writeString(loginNote);
		dest.writeString(extendfield);
		// pinyin and simPin are written last, so the Parcel constructor must also read them last.
		dest.writeString(pinyin);
		dest.writeString(simPin);
	}

	public static final Parcelable.Creator<SchoolInfo> CREATOR = new Parcelable.Creator<SchoolInfo>() {
		@Override
		public SchoolInfo[] newArray(int size) {
			return new SchoolInfo[size];
		}

		@Override
		public SchoolInfo createFromParcel(Parcel in) {
			return new SchoolInfo(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getOpacUrl() {
		return opacUrl;
	}

	public void setOpacUrl(String opacUrl) {
		this.opacUrl = opacUrl;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public String getUsernameNote() {
		return usernameNote;
	}

	public void setUsernameNote(String usernameNote) {
		this.usernameNote = usernameNote;
	}

	public String getPasswordNote() {
		return passwordNote;
	}

	public void setPasswordNote(String passwordNote) {
		this.passwordNote = passwordNote;
	}

	public String getLoginNote() {
		return loginNote;
	}

	public void setLoginNote(String loginNote) {
		this.loginNote = loginNote;
	}

	@Override
	public String toString() {
		// The text leaves out cityId, extendfield, pinyin and simPin.
		return "SchoolInfo [id=" + id + ", name=" + name + ", logo=" + logo
				+ ", opacUrl=" + opacUrl + ", domain=" + domain + ", areaId="
				+ areaId + ", usernameNote=" + usernameNote + ", passwordNote="
				+ passwordNote + ", loginNote=" + loginNote + "]";
	}

	public String getExtendfield() {
		return extendfield;
	}

	public void setExtendfield(String extendfield) {
		this.extendfield = extendfield;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getSimPin() {
		return simPin;
	}

	public void setSimPin(String simPin) {
		this.simPin = simPin;
	}
}
