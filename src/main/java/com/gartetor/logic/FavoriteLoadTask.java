/*
 * Pages through the favourites held by the dao given to setFavoriteDao, which must be set before
 * execute. The whole list is read in the background, each item of one PAGE_SIZE slice goes to the
 * listener as a converted channel item, and the page counts are returned at the end; setPageNo
 * picks the page and is 1 when not set.
 */
package com.gartetor.logic;

import android.content.Context;

import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.document.RssPageInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;

import java.util.List;

/**
 * Reads one page (20 items) of the user's favourites, latest first, passes each to the listener as
 * a channel item and reports the page info.
 */
public class FavoriteLoadTask extends MyAsyncTask<Void, RssChannelItemInfo, RssPageInfo> {

	private static final int PAGE_SIZE = 20;
	private int pageNo = 1;
	private SqliteFavoriteDao favoriteDao;
	private AsyncTaskListener asyncTaskListener;

	public FavoriteLoadTask(Context context) {
	}

	@Override
	protected void onPreExecute() {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPreExecute();
		}
	}

	@Override
	protected RssPageInfo doInBackground(Void... params) {
		List<RssFavoriteInfo> favorites = favoriteDao.getAll();
		RssPageInfo pageInfo = new RssPageInfo();
		pageInfo.setNumPerPage(PAGE_SIZE);
		pageInfo.setCount(favorites.size());
		// Rounds up, so 45 favourites give (45 + 19) / 20 = 3 pages, and no favourites give 0.
		pageInfo.setTotalPage((favorites.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		// pageNo counts from 1. Page 3 of 45 starts at 40 and ends at min(60, 45) = 45, five
		// items. A page past the end starts at the list size and yields nothing.
		int from = Math.min((pageNo - 1) * PAGE_SIZE, favorites.size());
		for (RssFavoriteInfo favorite : favorites.subList(from, Math.min(from + PAGE_SIZE, favorites.size()))) {
			publishProgress(ClassBridge.RssFavoriteInfo2RssChannelItemInfo(favorite));
		}
		return pageInfo;
	}

	@Override
	protected void onProgressUpdate(RssChannelItemInfo... values) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onUpdateProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(RssPageInfo result) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
		// Dropped after the one run so the finished task keeps no reference to the listener.
		asyncTaskListener = null;
	}

	public void setAsyncTaskListener(AsyncTaskListener listener) {
		this.asyncTaskListener = listener;
	}

	public void setFavoriteDao(SqliteFavoriteDao favoriteDao) {
		this.favoriteDao = favoriteDao;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
}
