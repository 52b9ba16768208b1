/*
 * Action strings for the broadcasts that pause or resume audio playback.
 */
package com.elnoren.video.document;

/**
 * 音频播放/暂停的广播
 */
public class AudioActionModule {

	public static final String PAUSE_ACTION = "com.elnoren.video.audio.PAUSE";

	public static final String PLAY_ACTION = "com.elnoren.video.audio.PLAY";
}
