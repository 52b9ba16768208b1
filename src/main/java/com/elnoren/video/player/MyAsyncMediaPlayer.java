/*
 * Wraps a single MediaPlayer that is rebuilt on every start call. start releases the previous
 * instance and prepares the new source asynchronously, and onPrepared begins playback plus a
 * main-looper loop that reports the position every 500 ms. mPrepared gates controls and queries,
 * so calls before preparation are ignored or return 0. mSeeking suppresses progress reports from
 * seekTo until the seek completes. A failure in setDataSource or prepareAsync reaches
 * PlayerListener as an error, like any player error.
 */
package com.elnoren.video.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.SurfaceHolder;

/**
 * 异步准备并播放媒体文件的播放器，准备好后自动开始播放，播放中定时报告进度。回调都在主线程。
 */
public class MyAsyncMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {

	private static final int PROGRESS_INTERVAL = 500;

	private MediaPlayer mPlayer;
	private PlayerListener mPlayerListener;
	private SurfaceHolder mSurfaceHolder;
	private Context mWakeLockContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mPrepared = false;
	private boolean mPaused = false;
	private boolean mSeeking = false;

	private Runnable mProgressRunnable = new Runnable() {
		public void run() {
			// Skipping reports while seeking avoids sending the pre-seek position. The runnable
			// reposts itself either way until stop, completion or an error removes it.
			if (isPlaying() && !mSeeking && mPlayerListener != null) {
				mPlayerListener.onPlayProgress(mPlayer.getCurrentPosition());
			}
			mHandler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	public MyAsyncMediaPlayer(Context context) {
	}

	public void setPlayerListener(PlayerListener listener) {
		mPlayerListener = listener;
	}

	/** 播放时保持CPU唤醒，需要WAKE_LOCK权限 */
	public void setUsesWakeLock(Context context) {
		mWakeLockContext = context;
	}

	/**
	 * 停止当前播放，开始准备path（本地文件或网络地址）。screenOn只对视频有效，播放时保持屏幕常亮。
	 */
	public void start(Context context, String path, boolean screenOn, int streamType) {
		// Releasing first keeps at most one native player alive and cancels the old progress loop
		// before the new source loads.
		stop();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setAudioStreamType(streamType);
		// Wake mode and display are applied before preparing; a later setSurfaceHolder still
		// updates the display.
		if (mWakeLockContext != null) {
			mPlayer.setWakeMode(mWakeLockContext, PowerManager.PARTIAL_WAKE_LOCK);
		}
		if (mSurfaceHolder != null) {
			mPlayer.setDisplay(mSurfaceHolder);
			mPlayer.setScreenOnWhilePlaying(screenOn);
		}
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			// Posting rather than calling onError directly delivers the error after start returns,
			// through the main handler.
			final MediaPlayer mp = mPlayer;
			mHandler.post(new Runnable() {
				public void run() {
					onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			});
		}
	}

	/** 继续播放；未准备好时不做什么 */
	public void play() {
		// mPrepared is set only in onPrepared and cleared by stop, which also nulls mPlayer, so
		// mPlayer is non-null whenever it is true.
		if (mPrepared && !mPlayer.isPlaying()) {
			mPlayer.start();
			mPaused = false;
		}
	}

	public void pause() {
		if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
			mPaused = true;
		}
	}

	public void stop() {
		mHandler.removeCallbacks(mProgressRunnable);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
		mPaused = false;
		mSeeking = false;
	}

	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	public boolean isPaused() {
		return mPaused;
	}

	public boolean isSeeking() {
		return mSeeking;
	}

	public void setSeeking(boolean seeking) {
		mSeeking = seeking;
	}

	public void seekTo(int msec) {
		if (mPrepared) {
			// onSeekComplete clears the flag; setSeeking lets a caller raise it before issuing
			// seekTo.
			mSeeking = true;
			mPlayer.seekTo(msec);
		}
	}

	public int getVideoLength() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	public int getVideoWidth() {
		return mPrepared ? mPlayer.getVideoWidth() : 0;
	}

	public int getVideoHeight() {
		return mPrepared ? mPlayer.getVideoHeight() : 0;
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		mp.start();
		// The progress loop starts only once playback has begun.
		mHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL);
		if (mPlayerListener != null) {
			mPlayerListener.onPrepared();
		}
	}

	public void onCompletion(MediaPlayer mp) {
		// Only the progress loop stops; the player and mPrepared are kept, so play can start it
		// again.
		mHandler.removeCallbacks(mProgressRunnable);
		if (mPlayerListener != null) {
			mPlayerListener.onCompletion();
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		mHandler.removeCallbacks(mProgressRunnable);
		if (mPlayerListener != null) {
			mPlayerListener.onError();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public void onSeekComplete(MediaPlayer mp) {
		mSeeking = false;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mPlayerListener != null) {
			mPlayerListener.onBufferingUpdate(percent);
		}
	}

	public interface PlayerListener {
		void onBufferingUpdate(int percent);

		void onCompletion();

		void onError();

		void onPrepared();

		void onPlayProgress(int progress);
	}
}
