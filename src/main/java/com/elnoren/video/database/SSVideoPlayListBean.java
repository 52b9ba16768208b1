/*
 * Carries one series' playback record between SqlitePlayListDao and its callers, or a downloaded
 * video turned into a playable item. That DAO stores only the series id, video id, name, current
 * episode and position.
 */
package com.elnoren.video.database;

import java.io.Serializable;

/**
 * 播放列表中的一集；本地视频带本地路径
 */
public class SSVideoPlayListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String strSeriesId;
	private String strVideoId;
	private String strVideoName;
	private String strVideoRemoteUrl;
	private String strVideoLocalPath;
	private String strM3u8Url;
	private String strAbstract;
	private String strSpeaker;
	private int nVideoType;
	/**
	 * The episode reached in the series; the local-video constructor sets it to 1.
	 */
	private int nCurrentPlay;
	/**
	 * Position in milliseconds, as SqlitePlayListDao.updataCurrentPlay records it; it stays 0 from
	 * either constructor.
	 */
	private int nCurrentPlayTime;

	public SSVideoPlayListBean() {
	}

	/**
	 * Copies the ids, name, remote address and local path of a downloaded video; every other field
	 * keeps its default.
	 */
	public SSVideoPlayListBean(SSVideoLocalVideoBean localVideo) {
		strSeriesId = localVideo.getSeriesId();
		strVideoId = localVideo.getVideoId();
		strVideoName = localVideo.getVideoName();
		strVideoRemoteUrl = localVideo.getRemoteUrl();
		strVideoLocalPath = localVideo.getLocalPath();
		nCurrentPlay = 1;
	}

	public String getStrSeriesId() {
		return strSeriesId;
	}

	public void setStrSeriesId(String strSeriesId) {
		this.strSeriesId = strSeriesId;
	}

	public String getStrVideoId() {
		return strVideoId;
	}

	public void setStrVideoId(String strVideoId) {
		this.strVideoId = strVideoId;
	}

	public String getStrVideoName() {
		return strVideoName;
	}

	public void setStrVideoName(String strVideoName) {
		this.strVideoName = strVideoName;
	}

	public String getStrVideoRemoteUrl() {
		return strVideoRemoteUrl;
	}

	public void setStrVideoRemoteUrl(String strVideoRemoteUrl) {
		this.strVideoRemoteUrl = strVideoRemoteUrl;
	}

	public String getStrVideoLocalPath() {
		return strVideoLocalPath;
	}

	public void setStrM3u8Url(String strM3u8Url) {
		this.strM3u8Url = strM3u8Url;
	}

	public void setStrAbstract(String strAbstract) {
		this.strAbstract = strAbstract;
	}

	public void setStrSpeaker(String strSpeaker) {
		this.strSpeaker = strSpeaker;
	}

	public void setnVideoType(int nVideoType) {
		this.nVideoType = nVideoType;
	}

	public int getnCurrentPlay() {
		return nCurrentPlay;
	}

	public void setnCurrentPlay(int nCurrentPlay) {
		this.nCurrentPlay = nCurrentPlay;
	}

	public int getnCurrentPlayTime() {
		return nCurrentPlayTime;
	}

	public void setnCurrentPlayTime(int nCurrentPlayTime) {
		this.nCurrentPlayTime = nCurrentPlayTime;
	}
}
