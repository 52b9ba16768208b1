/*
 * Serializable row of the localvideo table, filled by SqliteLocalVideoDao.query and written by its
 * insert; FileDownloadService reads videoId, remoteUrl and localPath from it to run a download.
 */
package com.elnoren.video.database;

import java.io.Serializable;

/**
 * 下载到本地的视频。downloadStatus：0 已完成，1 下载中，2 暂停，3 等待
 */
public class SSVideoLocalVideoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String seriesId;
	private String videoId;
	private String videoName;
	private String remoteUrl;
	/**
	 * The file the download writes to; its current length is both the resume point and the value
	 * SqliteDownloadDataDao reports.
	 */
	private String localPath;
	/**
	 * FileDownloadService writes 0 on success, 1 when a task starts, 3 when queued and 2 when a
	 * task fails.
	 */
	private int downloadStatus;
	/**
	 * Total bytes, written by FileDownloadService once the server reports a length or the download
	 * ends.
	 */
	private int fileLength;
	/**
	 * The filter used by getDownloading and getDownloaded.
	 */
	private int module;

	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getFileLength() {
		return fileLength;
	}

	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	public int getModule() {
		return module;
	}

	public void setModule(int module) {
		this.module = module;
	}
}
