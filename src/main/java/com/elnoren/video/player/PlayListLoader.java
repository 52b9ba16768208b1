/*
 * Template for paged playlist loading. Subclasses provide makeUrl and loadPlayList, and
 * loadPlayListAsync runs both on a new thread, then posts the filled list and page count to the
 * listener on the main looper. videoSeries is set nowhere in this class and is passed to the
 * listener as it stands.
 */
package com.elnoren.video.player;

import android.os.Handler;
import android.os.Looper;

import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.PageInfo;
import com.elnoren.video.document.VideoSeriesInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页加载播放列表：在后台线程取一页，结果在主线程交给LoadPlayListListener
 */
public abstract class PlayListLoader {

	protected VideoSeriesInfo videoSeries;
	private LoadPlayListListener mLoadPlayListListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/** 第page页（从1开始）的地址 */
	protected abstract String makeUrl(int page);

	/** 取url的播放列表放入playList，返回分页信息 */
	protected abstract PageInfo loadPlayList(String url, List<SSVideoPlayListBean> playList);

	public void loadPlayListAsync(final int page) {
		new Thread() {
			public void run() {
				// Each call gets its own list, so concurrent loads of different pages never share
				// one.
				final List<SSVideoPlayListBean> playList = new ArrayList<SSVideoPlayListBean>();
				final PageInfo pageInfo = loadPlayList(makeUrl(page), playList);
				mHandler.post(new Runnable() {
					public void run() {
						if (mLoadPlayListListener != null) {
							// pageInfo is dereferenced, so loadPlayList must return a non-null
							// PageInfo even on failure. The listener is read at delivery time, so
							// one set after the load started still receives the result.
							mLoadPlayListListener.onPlayListOk(playList, videoSeries, pageInfo.getTotalPage(), page);
						}
					}
				});
			}
		}.start();
	}

	public void setLoadPlayListListener(LoadPlayListListener listener) {
		mLoadPlayListListener = listener;
	}

	public interface LoadPlayListListener {
		void onPlayListOk(List<SSVideoPlayListBean> playList, VideoSeriesInfo info, int totalPages, int nowPage);
	}
}
