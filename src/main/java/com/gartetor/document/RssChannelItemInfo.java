/*
 * Serializable record of one channel item: its id, the channel uuid, its text, covers, links,
 * source and publishing fields. Nothing is derived or checked, and each setter stores its value as
 * given. RssNewsDetailInfo extends it with a favorite flag.
 */
package com.gartetor.document;

import java.io.Serializable;

public class RssChannelItemInfo implements Serializable {
	private String id;
	private String chnlUuid;
	private String title;
	private String description;
	/**
	 * pubDate stays as text while insertTime is a long, so this class does no date parsing or
	 * conversion.
	 */
	private String pubDate;
	private String iphCover;
	/**
	 * Two separate cover addresses are kept, and neither is computed from the other.
	 */
	private String adrCover;
	private String link;
	/**
	 * A bare int with no range check here.
	 */
	private int resourceType;
	private String source;
	private String sourceUrl;
	private long insertTime;
	private String article;
	private String author;
	private String isbn;
	/**
	 * The getter and setter keep the deatilUrl spelling, so code reading this field must call
	 * getDeatilUrl.
	 */
	private String deatilUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChnlUuid() {
		return chnlUuid;
	}

	public void setChnlUuid(String chnlUuid) {
		this.chnlUuid = chnlUuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getIphCover() {
		return iphCover;
	}

	public void setIphCover(String iphCover) {
		this.iphCover = iphCover;
	}

	public String getAdrCover() {
		return adrCover;
	}

	public void setAdrCover(String adrCover) {
		this.adrCover = adrCover;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public void setInsertTime(long insertTime) {
		this.insertTime = insertTime;
	}

	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getDeatilUrl() {
		return deatilUrl;
	}

	public void setDeatilUrl(String deatilUrl) {
		this.deatilUrl = deatilUrl;
	}
}
