/*
 * Carries one channel tile between components as a Parcelable. The Parcel constructor and
 * writeToParcel handle all fifteen fields in the same sequence, so CREATOR rebuilds a tile whose
 * fields equal the ones written. Settings such as focus, needLogin and needRegist are ints, so
 * whatever integer is set passes through the Parcel unchanged.
 */
package com.gartetor.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A channel tile: a subscription, a web app or a fixed channel, as the grids and the channel screen show it.
 */
public class RssChannelInfo implements Parcelable {
	private String uuid;
	private String channel;
	private String imgUrl;
	private int resourceType;
	private String cataName;
	private int available;
	private String url;
	private int focus;
	private int needLogin;
	private int needRegist;
	private int accountId;
	private int useClientTool;
	private int addState;
	private int sorder;
	private String videoOwner;

	/**
	 * CREATOR only delegates to the Parcel constructor, so the read order lives in one place.
	 */
	public static final Creator<RssChannelInfo> CREATOR = new Creator<RssChannelInfo>() {

		@Override
		public RssChannelInfo[] newArray(int size) {
			return new RssChannelInfo[size];
		}

		@Override
		public RssChannelInfo createFromParcel(Parcel source) {
			return new RssChannelInfo(source);
		}
	};

	/**
	 * Strings and ints are interleaved, and a Parcel has no field names, so each read must match
	 * the write at the same position. Reading an int where a string was written, for example,
	 * would shift every later field.
	 */
	public RssChannelInfo(Parcel source) {
		uuid = source.readString();
		channel = source.readString();
		imgUrl = source.readString();
		resourceType = source.readInt();
		cataName = source.readString();
		available = source.readInt();
		url = source.readString();
		focus = source.readInt();
		needLogin = source.readInt();
		needRegist = source.readInt();
		accountId = source.readInt();
		useClientTool = source.readInt();
		addState = source.readInt();
		sorder = source.readInt();
		videoOwner = source.readString();
	}

	/**
	 * Leaves strings null and ints 0 until the setters fill them.
	 */
	public RssChannelInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeString(channel);
		dest.writeString(imgUrl);
		dest.writeInt(resourceType);
		dest.writeString(cataName);
		dest.writeInt(available);
		dest.writeString(url);
		dest.writeInt(focus);
		dest.writeInt(needLogin);
		dest.writeInt(needRegist);
		dest.writeInt(accountId);
		dest.writeInt(useClientTool);
		dest.writeInt(addState);
		dest.writeInt(sorder);
		dest.writeString(videoOwner);
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public String getCataName() {
		return cataName;
	}

	public void setCataName(String cataName) {
		this.cataName = cataName;
	}

	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getFocus() {
		return focus;
	}

	public void setFocus(int focus) {
		this.focus = focus;
	}

	public int getNeedLogin() {
		return needLogin;
	}

	public void setNeedLogin(int needLogin) {
		this.needLogin = needLogin;
	}

	public int getNeedRegist() {
		return needRegist;
	}

	public void setNeedRegist(int needRegist) {
		this.needRegist = needRegist;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getUseClientTool() {
		return useClientTool;
	}

	public void setUseClientTool(int useClientTool) {
		this.useClientTool = useClientTool;
	}

	public int getAddState() {
		return addState;
	}

	public void setAddState(int addState) {
		this.addState = addState;
	}

	public int getSorder() {
		return sorder;
	}

	public void setSorder(int sorder) {
		this.sorder = sorder;
	}

	public String getVideoOwner() {
		return videoOwner;
	}

	public void setVideoOwner(String videoOwner) {
		this.videoOwner = videoOwner;
	}
}
