/*
 * Plain holder for one channel entry: dxid, name, cover address and the integer sorder. It
 * implements neither Parcelable nor Serializable, so it is shared in-process by reference.
 */
package com.gartetor.document;
public class NPChannelInfo {
	private String dxid;
	private String npName;
	private String cover;
	private int sorder;

	public String getDxid() {
		return dxid;
	}

	public void setDxid(String dxid) {
		this.dxid = dxid;
	}

	public String getNpName() {
		return npName;
	}

	public void setNpName(String npName) {
		this.npName = npName;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getSorder() {
		return sorder;
	}

	public void setSorder(int sorder) {
		this.sorder = sorder;
	}
}
