/*
 * Binds one download entry's row widgets to download callbacks. Length and progress events store
 * byte counts, then refresh a progress bar and a "downloaded/total" size label; completion and
 * failure replace the label text. The four widget fields are public and never assigned here, so
 * the owner must set them before any callback arrives. downloadStatus is shared between the
 * callbacks and outside callers through its setter, and a value of 2 makes progress show the
 * paused text instead of sizes.
 */
package com.elnoren.video.download;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.video.R;

/**
 * 一个下载条目的视图：标题、进度条、大小和状态图标，随下载回调更新
 */
public class FileDownloadView implements FileDownloadListener {

	public TextView tvTitle;
	public ProgressBar pbDownloadSize;
	public TextView tvDownloadSize;
	public ImageView ivDownloadStatus;

	protected String seriesId;
	protected String videoId;
	protected int fileLength;
	protected int downloadedLength;
	/**
	 * Formatted total size, shown by progress and by completion; empty until the first length or
	 * progress callback.
	 */
	protected String totalBytes = "";
	private int downloadStatus;

	public FileDownloadView(String seriesId, String videoId) {
		this.seriesId = seriesId;
		this.videoId = videoId;
	}

	public void onFileLength(String videoId, int fileLength) {
		this.fileLength = fileLength;
		totalBytes = bytesFormat(fileLength);
		setDownloadFileLength();
	}

	public void onProgress(String videoId, int downloadedLength, int totalLength) {
		this.downloadedLength = downloadedLength;
		// Each progress event also carries the total, so the bar maximum and label follow it even
		// if onFileLength never came.
		fileLength = totalLength;
		totalBytes = bytesFormat(totalLength);
		setDownloadProgress();
	}

	public void onComplete(String videoId) {
		downloadStatus = 0;
		setDownloadComplete();
	}

	public void onException(String videoId) {
		setException();
	}

	public void onTaskNumLimit(String videoId) {
		// Only records the status; no widget changes here.
		downloadStatus = 3;
	}

	protected void setDownloadFileLength() {
		pbDownloadSize.setMax(fileLength);
	}

	protected void setDownloadProgress() {
		pbDownloadSize.setMax(fileLength);
		pbDownloadSize.setProgress(downloadedLength);
		if (downloadStatus == 2) {
			tvDownloadSize.setText(R.string.paused);
		} else {
			tvDownloadSize.setText(bytesFormat(downloadedLength) + "/" + totalBytes);
		}
	}

	protected void setDownloadComplete() {
		pbDownloadSize.setVisibility(View.GONE);
		tvDownloadSize.setText(totalBytes);
	}

	protected void setException() {
		// The label reads "download failed"; the bar is left as it was.
		tvDownloadSize.setText("下载失败");
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getSeriesId() {
		return seriesId;
	}

	/** 1536 → "1.5K"，3145728 → "3.0M" */
	public static String bytesFormat(long length) {
		// Thresholds are binary: 1023 stays "1023B", 1024 becomes "1.0K", and 1048576 becomes
		// "1.0M".
		if (length < 1024) {
			return length + "B";
		} else if (length < 1024 * 1024) {
			return String.format("%.1fK", length / 1024f);
		}
		return String.format("%.1fM", length / 1024f / 1024f);
	}
}
