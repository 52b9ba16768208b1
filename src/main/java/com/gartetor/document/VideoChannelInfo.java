/*
 * Plain holder for one video entry with five string fields, each read and written through a getter
 * and setter pair with no checks, so unset fields stay null.
 */
package com.gartetor.document;
public class VideoChannelInfo {
	private String dxid;
	private String videoName;
	private String cover;
	private String seriesId;
	private String author;

	public String getDxid() {
		return dxid;
	}

	public void setDxid(String dxid) {
		this.dxid = dxid;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
