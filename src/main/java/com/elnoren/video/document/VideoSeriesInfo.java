/*
 * Serializable value holder for one video series. SqliteVideoSeriesDao stores and restores serid,
 * title, keySpeaker, institution, abstracts and cover. keywords, searchtag, the speaker details,
 * source and coverLarge are held only in memory and have setters but no getters here.
 */
package com.elnoren.video.document;

import java.io.Serializable;

/**
 * 视频系列（公开课、微视频、订阅视频）
 */
public class VideoSeriesInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key of the videoseries table; SqliteVideoSeriesDao.get sets it even when no row
	 * exists.
	 */
	private String serid;
	private String title;
	private String keywords;
	private String searchtag;
	private String institution;
	private String keySpeaker;
	private String speakerPosition;
	private String speakerPhoto;
	private String speakerIntroduction;
	private String source;
	private String abstracts;
	private String cover;
	private String coverLarge;

	public String getSerid() {
		return serid;
	}

	public void setSerid(String serid) {
		this.serid = serid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setSearchtag(String searchtag) {
		this.searchtag = searchtag;
	}

	public String getInstitution() {
		return institution;
	}

	public void setInstitution(String institution) {
		this.institution = institution;
	}

	public String getKeySpeaker() {
		return keySpeaker;
	}

	public void setKeySpeaker(String keySpeaker) {
		this.keySpeaker = keySpeaker;
	}

	public void setSpeakerPosition(String speakerPosition) {
		this.speakerPosition = speakerPosition;
	}

	public void setSpeakerPhoto(String speakerPhoto) {
		this.speakerPhoto = speakerPhoto;
	}

	public void setSpeakerIntroduction(String speakerIntroduction) {
		this.speakerIntroduction = speakerIntroduction;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getAbstracts() {
		return abstracts;
	}

	public void setAbstracts(String abstracts) {
		this.abstracts = abstracts;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setCoverLarge(String coverLarge) {
		this.coverLarge = coverLarge;
	}
}
