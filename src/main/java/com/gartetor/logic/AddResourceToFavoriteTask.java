/*
 * Runs one favourite insert or delete in the background and hands the DAO's boolean result to an
 * optional listener on completion. The direction is fixed at construction, only the first info
 * passed to execute is used, and deletion goes by its news id.
 */
package com.gartetor.logic;

import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;

/**
 * Adds an item to the user's favourites, or with add false removes it. The result is whether the
 * favourites changed.
 */
public class AddResourceToFavoriteTask extends MyAsyncTask<RssFavoriteInfo, Void, Boolean> {

	private SqliteFavoriteDao favoriteDao;
	private boolean add;
	private AsyncTaskListener asyncTaskListener;

	public AddResourceToFavoriteTask(SqliteFavoriteDao favoriteDao, boolean add) {
		this.favoriteDao = favoriteDao;
		this.add = add;
	}

	@Override
	protected Boolean doInBackground(RssFavoriteInfo... infos) {
		return add ? favoriteDao.insert(infos[0]) : favoriteDao.delete(infos[0].getNewsId());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
		// The listener is cleared after one delivery, so the task stops holding a reference to it.
		asyncTaskListener = null;
	}

	public void setAsyncTaskListener(AsyncTaskListener listener) {
		this.asyncTaskListener = listener;
	}
}
