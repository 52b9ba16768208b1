/*
 * Plain record of a stored subscription. It holds the channel fields a tile needs plus date,
 * lastUpdate, order, readOffline, owner and schoolId. RssDownloadCollectionsInfo wraps an instance
 * and compares wrappers only by siteId, so two records for the same site count as one queued
 * download.
 */
package com.gartetor.document;

/**
 * One stored subscription of a user (or the guest) at a school.
 */
public class RssCollectionsInfo {
	/**
	 * Must be non-null before the record is wrapped in a RssDownloadCollectionsInfo that is
	 * compared or hashed, because equals and hashCode call methods on it directly.
	 */
	private String siteId;
	private String siteName;
	private String cover;
	private int resourceType;
	private String cataId;
	private int available;
	private String url;
	private int focus;
	private int needLogin;
	private int needRegist;
	private int accountId;
	private int useClientTool;
	/**
	 * date is text and lastUpdate is an int, and nothing here keeps the two consistent with each
	 * other.
	 */
	private String date;
	private int lastUpdate;
	/**
	 * A plain int; this class does no sorting.
	 */
	private int order;
	private int readOffline;
	private String owner;
	private int schoolId;

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public String getCataId() {
		return cataId;
	}

	public void setCataId(String cataId) {
		this.cataId = cataId;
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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(int lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getReadOffline() {
		return readOffline;
	}

	public void setReadOffline(int readOffline) {
		this.readOffline = readOffline;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}
}
