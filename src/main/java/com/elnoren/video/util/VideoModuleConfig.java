/*
 * Holds the action names of the broadcasts sent when a video is played or queued for download.
 */
package com.elnoren.video.util;

/**
 * 视频模块的广播：播放和下载视频时发出，extra "module"（1 公开课，2 微视频）和 "videoId"
 */
public class VideoModuleConfig {

	public static final String ACTION_PLAY_VIDEO = "com.elnoren.video.ACTION_PLAY_VIDEO";

	public static final String ACTION_DOWNLAOD_VIDEO = "com.elnoren.video.ACTION_DOWNLOAD_VIDEO";
}
