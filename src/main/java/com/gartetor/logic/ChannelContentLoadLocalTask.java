/*
 * Loads one page of stored site records. The total count sets the page totals, then each record on
 * the requested page is converted and published to the listener one at a time, and the page info
 * is returned on completion. setSiteDao must be called before execute; pageNo starts at 1.
 */
package com.gartetor.logic;

import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssPageInfo;
import com.gartetor.document.RssSiteInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;

/**
 * Reads one page (20 items) of a channel from its site table, passes each item to the listener
 * and reports the page info.
 */
public class ChannelContentLoadLocalTask extends MyAsyncTask<Void, RssChannelItemInfo, RssPageInfo> {

	private static final int PAGE_SIZE = 20;
	private int pageNo = 1;
	private SqliteSiteDao siteDao;
	private AsyncTaskListener asyncTaskListener;

	@Override
	protected void onPreExecute() {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPreExecute();
		}
	}

	@Override
	protected RssPageInfo doInBackground(Void... params) {
		RssPageInfo pageInfo = new RssPageInfo();
		pageInfo.setNumPerPage(PAGE_SIZE);
		pageInfo.setCount(siteDao.getCount());
		// Ceiling division: 41 items give (41 + 19) / 20 = 3 pages, and 0 items give 0 pages.
		pageInfo.setTotalPage((pageInfo.getCount() + PAGE_SIZE - 1) / PAGE_SIZE);
		for (RssSiteInfo siteInfo : siteDao.getSiteInfos(pageNo, PAGE_SIZE)) {
			// Stops publishing once cancelled and returns null instead of the page info.
			if (isCancelled()) {
				return null;
			}
			publishProgress(ClassBridge.RssSiteInfo2RssChannelItemInfo(siteInfo));
		}
		return pageInfo;
	}

	@Override
	protected void onProgressUpdate(RssChannelItemInfo... values) {
		// Drops updates that were already queued when the task was cancelled.
		if (!isCancelled() && asyncTaskListener != null) {
			asyncTaskListener.onUpdateProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(RssPageInfo result) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
		asyncTaskListener = null;
	}

	public void setAsyncTaskListener(AsyncTaskListener listener) {
		this.asyncTaskListener = listener;
	}

	public void setSiteDao(SqliteSiteDao siteDao) {
		this.siteDao = siteDao;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
}
