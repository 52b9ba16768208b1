package com.elnoren.video.player;

/**
 * 有声读物播放界面（MyAudios和通知栏打开），在MediaPlayerService中后台播放
 */
public class AudioPlayerActivity3 extends AudioPlayerActivity2 {
}
