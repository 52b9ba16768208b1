/*
 * Parcelable record of a saved favorite article whose comma-separated owner string lets one stored
 * favorite belong to several user names. The Parcel constructor and writeToParcel must handle the
 * fields in exactly the same order and types. isOneOwner tests a name against the owner list, and
 * deleteOneOwner rebuilds the list without that name.
 */
package com.gartetor.document;

import android.os.Parcel;
import android.os.Parcelable;

public class RssFavoriteInfo implements Parcelable{
	private String newsId;
	private String title;
	private String cover;
	private String pubDate;
	private String article;
	private String abstracts;
	private long insertTime;
	private String owner;
	private int resourceType;
	private String author;
	private String isbn;
	private String detailUrl;
	private String source;
	private String sourceUrl;
	
	/**
	 * Android uses CREATOR to rebuild instances and arrays when unparcelling; it delegates to the
	 * Parcel constructor.
	 */
	public static final Creator<RssFavoriteInfo> CREATOR = new Creator<RssFavoriteInfo>() {
		
		@Override
		public RssFavoriteInfo[] newArray(int size) {
			return new RssFavoriteInfo[size];
		}
		
		@Override
		public RssFavoriteInfo createFromParcel(Parcel source) {
			return new RssFavoriteInfo(source);
		}
	};
	
	public RssFavoriteInfo(Parcel source){
		this.newsId = source.readString();
		this.title = source.readString();
		this.cover = source.readString();
		this.pubDate= source.readString();
		this.article = source.readString();
		this.abstracts = source.readString();
		this.insertTime = source.readLong();
		this.owner = source.readString();
		this.author = source.readString();
		this.isbn = source.readString();
		this.detailUrl = source.readString();
		// resourceType is read after detailUrl rather than in declaration order, matching
		// writeToParcel. Moving either side alone would shift every later value read.
		this.resourceType = source.readInt();
		this.source = source.readString();
		this.sourceUrl = source.readString();
	}
	
	public RssFavoriteInfo(){
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel dest, int flags) {
		dest.writeString(newsId);
		dest.writeString(title);
		dest.writeString(cover);
		dest.writeString(pubDate);
		dest.writeString(article);
		dest.writeString(abstracts);
		dest.writeLong(insertTime);
		dest.writeString(owner);
		dest.writeString(author);
		dest.writeString(isbn);
		dest.writeString(detailUrl);
		dest.writeInt(resourceType);
		dest.writeString(source);
		dest.writeString(sourceUrl);
	}
	
	/**
	 * Splits owner on commas and compares whole names exactly, so 'bob' matches in 'amy,bob' but
	 * not in 'amy,bobby'. A null or empty owner or username yields false.
	 */
	public boolean isOneOwner(String username){
		if(owner != null && !owner.equals("") && username != null && !username.equals("")){
			String[] owners = owner.split(",");
			for(String owner : owners){
				if(owner.equals(username)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Does nothing when owner or username is null or empty.
	 */
	public void deleteOneOwner(String username){
		if(owner != null && !owner.equals("") && username != null && !username.equals("")){
			String[] owners = owner.split(",");
			// owner is cleared and rebuilt from only the names that differ from username, so every
			// copy is removed. For example, 'a,b,a' without 'a' becomes 'b', and removing the only
			// name leaves an empty string.
			owner = "";
			for(int i = 0; i < owners.length; i++){
				String r_owner = owners[i];
				if(!r_owner.equals(username)){
					if(owner.equals("")){
						owner = r_owner;
					} else {
						owner += "," + r_owner;
					}
				}
			}
		}
	}

	public String getNewsId() {
		return newsId;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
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

	/**
	 * getPubData and setPubData read and write the pubDate field; ClassBridge calls them under
	 * these names.
	 */
	public String getPubData() {
		return pubDate;
	}

	public void setPubData(String pubData) {
		this.pubDate = pubData;
	}

	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public String getAbstracts() {
		return abstracts;
	}

	public void setAbstracts(String abstracts) {
		this.abstracts = abstracts;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public void setInsertTime(long insertTime) {
		this.insertTime = insertTime;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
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

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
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

	
	
	
}
