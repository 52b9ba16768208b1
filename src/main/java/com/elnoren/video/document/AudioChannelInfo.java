/*
 * Serializable value holder for an audio book channel, filled through setters and read through
 * getters, with no logic of its own.
 */
package com.elnoren.video.document;

import java.io.Serializable;

/**
 * 有声读物频道
 */
public class AudioChannelInfo implements Serializable {

	/**
	 * Fixed so that serialized copies stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String dxid;
	private String name;
	private String cataid;
	private String author;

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

	public String getCataid() {
		return cataid;
	}

	public void setCataid(String cataid) {
		this.cataid = cataid;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
