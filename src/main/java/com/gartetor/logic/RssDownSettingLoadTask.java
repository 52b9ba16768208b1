/*
 * Downloads article details for every item of one channel and stores them through the site DAO,
 * reporting progress to an optional listener. doInBackground takes a URL and a resource type,
 * fetches channel items with one of two parsers, skips items whose stored site info already has an
 * article, and fetches, converts and saves the rest. Published progress values are mixed: the
 * current channel item, the fetched detail, an Integer percentage, or -1 on stop. setStop asks the
 * loop to end; the finish and stopDowning flags are only stored and returned here.
 */
package com.gartetor.logic;

import com.gartetor.WebInterfaces;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssNewsDetailInfo;
import com.gartetor.document.RssSiteInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class RssDownSettingLoadTask extends MyAsyncTask<String, Object, Boolean> {
	private AsyncTaskListener listener;
	/**
	 * volatile so a setStop call from another thread is seen by the background checks.
	 */
	private volatile boolean stop = false;
	private boolean finish = false;
	private boolean stopDowning = false;
	private RssNewsDetailInfo newsDetail;
	private SqliteSiteDao siteDao;

	public RssDownSettingLoadTask(SqliteSiteDao siteDao) {
		this.siteDao = siteDao;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (!stop) {

			String url = params[0];
			String resourceType = params[1];

			int itype = Integer.parseInt(resourceType);

			List<RssChannelItemInfo> channelItems = new ArrayList<RssChannelItemInfo>();
			if (itype != 2) {
				// Type 2 uses the NP parser and every other type uses the RSS parser; a failed
				// fetch simply leaves the list empty or short.
				JsonParser.getRssChannelItems(url, channelItems);
			} else {
				JsonParser.getNPChannelItems(url, channelItems);
			}

			int totalSize = channelItems.size();
			int haveSize = 0;

			for (RssChannelItemInfo channelItemInfo : channelItems) {
				if (stop) {
					publishProgress(-1);
					return false;
				}
				
				publishProgress(channelItemInfo);
				RssSiteInfo siteInfo = siteDao.getSiteInfo(channelItemInfo.getId());

				// 如果已经下载，则不必再执行
				if (siteInfo != null && siteInfo.getArticle() != null) {

					// Stored items leave the total so percentages count only items that need
					// downloading; with 10 items, 3 downloaded and then one already stored,
					// 3*100/9 gives 33. No percentage is sent before the first download.
					totalSize--;
					if (haveSize > 0) {
						Integer haveText = (haveSize * 100 / totalSize);
						publishProgress(haveText);
					}
					continue;
				}

				String acticleUrl = null;
				// Types 5 and 0 format the detail URL from the item id. Type 2 appends the pub date and
				// a suffix to the item link.
				if (itype == 5 || itype == 0) {
					acticleUrl = String.format(WebInterfaces.RSS_NEWS_DETAIL_URL,
							channelItemInfo.getId());
				} else if (itype == 2) {
					acticleUrl = channelItemInfo.getLink() + "&data=" + channelItemInfo.getPubDate()
							+ WebInterfaces.RESOURCE_NP_ARTICLE_URL_UNLOGIN;
				}

				newsDetail = JsonParser.getRssNewsDetailInfo(acticleUrl);
				publishProgress(newsDetail);
				RssSiteInfo siteInfoWithDetail = ClassBridge.RssNewsDetailInfo2RssSiteInfo(newsDetail);
				siteDao.insertOrUpdate(siteInfoWithDetail);

				haveSize++;
				// Integer division truncates: 1 of 3 gives 33 and 3 of 3 gives 100.
				Integer haveText = (haveSize * 100 / totalSize);
				publishProgress(haveText);

			}

			// A false result with progress 100 means nothing new was stored; true means at least
			// one detail was saved.
			if (haveSize == 0) {
				// 全部已下载，无新内容
				publishProgress(100);
				return false;
			} else {
				return true;
			}

		} else {
			publishProgress(-1);
			return false;
		}
	}

	public void setAsyncTaskListener(AsyncTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (listener != null) {
			// Only the first published value reaches the listener, which must tell items, details
			// and Integer percentages apart.
			listener.onUpdateProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			listener.onPostExecute(result);
		}
		// The listener is dropped after delivery and on cancel, so a listener set earlier gets no
		// further callbacks.
		listener = null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		listener = null;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean getStop() {
		return stop;
	}

	public void setFinish(boolean b) {
		finish = b;
	}

	public boolean getFinish() {
		return finish;
	}

	public void setStopDowning(boolean stopDowning) {
		this.stopDowning = stopDowning;
	}

	public boolean getStopDowning() {
		return stopDowning;
	}
}
