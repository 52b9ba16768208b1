/*
 * Plain record of one channel article, with twelve fields set and read through accessors and no
 * checks. NPSiteInfo reuses it unchanged.
 */
package com.gartetor.document;

/**
 * One article of a channel as the channel's site table stores it.
 */
public class RssSiteInfo {
	private String id;
	private String title;
	private String cover;
	/**
	 * insertTime is a long while pubData is kept as text, so only insertTime can be ordered by
	 * time without parsing.
	 */
	private long insertTime;
	private String pubData;
	/**
	 * abstracts and article are separate strings, so a summary and the body text can differ.
	 */
	private String abstracts;
	private int resourceType;
	private String source;
	private String sourceUrl;
	private String article;
	private String articleLink;
	/**
	 * A single string, not a collection, so each setAlreadyReadedUsers call replaces it whole.
	 */
	private String alreadyReadedUsers;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public void setInsertTime(long insertTime) {
		this.insertTime = insertTime;
	}

	public String getPubData() {
		return pubData;
	}

	public void setPubData(String pubData) {
		this.pubData = pubData;
	}

	public String getAbstracts() {
		return abstracts;
	}

	public void setAbstracts(String abstracts) {
		this.abstracts = abstracts;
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

	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public String getArticleLink() {
		return articleLink;
	}

	public void setArticleLink(String articleLink) {
		this.articleLink = articleLink;
	}

	public String getAlreadyReadedUsers() {
		return alreadyReadedUsers;
	}

	public void setAlreadyReadedUsers(String alreadyReadedUsers) {
		this.alreadyReadedUsers = alreadyReadedUsers;
	}
}
