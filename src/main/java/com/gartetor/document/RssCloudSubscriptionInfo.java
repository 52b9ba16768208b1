/*
 * Plain holder for one cloud subscription: an integer scribeType plus the uuid, dxid, name, cover
 * address and pubDate as strings. It is neither Parcelable nor Serializable, and every setter
 * stores its value unchecked.
 */
package com.gartetor.document;
public class RssCloudSubscriptionInfo {
	private int scribeType;
	private String uuid;
	private String dxid;
	private String name;
	private String cover;
	private String pubDate;

	public int getScribeType() {
		return scribeType;
	}

	public void setScribeType(int scribeType) {
		this.scribeType = scribeType;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDxid() {
		return dxid;
	}

	public void setDxid(String dxid) {
		this.dxid = dxid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}
}
