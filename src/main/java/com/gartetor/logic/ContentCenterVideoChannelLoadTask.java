/*
 * Loads one page of video channels from a URL on a background thread, turns each into an RSS
 * channel, marks whether the current user has already collected it, and passes each channel to the
 * listener as progress. The listener sees onPreExecute first, then onUpdateProgress once per
 * channel, then onPostExecute with the page info parsed in doInBackground, which is null when
 * parsing failed. The listener and the collections DAO are read as the task runs, so their setters
 * take effect only if called before execute.
 */
package com.gartetor.logic;

import android.content.Context;

import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.document.RssPageInfo;
import com.gartetor.document.VideoChannelInfo;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentCenterVideoChannelLoadTask extends MyAsyncTask<String, RssChannelInfo, Boolean> {

	private Context context;
	private AsyncTaskListener asyncTaskListener;
	private SqliteCollectionsDao collectionsDao;

	/**
	 * Written on the background thread in doInBackground and read in onPostExecute, so it carries
	 * the page info parsed from the response to the listener.
	 */
	private RssPageInfo pageInfo;

	public ContentCenterVideoChannelLoadTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		if (null != asyncTaskListener) {
			asyncTaskListener.onPreExecute();
		}
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		String url = urls[0];
		List<RssChannelInfo> rssChannelList = new ArrayList<RssChannelInfo>();
		List<VideoChannelInfo> videoChannelList = new ArrayList<VideoChannelInfo>();
		pageInfo = JsonParser.getVideoChannelList(url, videoChannelList);
		if (null == pageInfo) {
			return false;
		}
		// 设置每一页的item数为20
		pageInfo.setNumPerPage(20);
		addVideoChannels2RSSChannels(videoChannelList, rssChannelList);
		if (rssChannelList.size() > 0) {
			// The login values are read once, outside the loop, and used for every channel's
			// lookup.
			String username = SaveLoginInfo.getUsername(context);
			int schoolId = SaveLoginInfo.getSchoolId(context);
			for (RssChannelInfo rssChannelInfo : rssChannelList) {
				RssCollectionsInfo info = null;
				// With no DAO the add state is left as the conversion set it; with one, 2 means a
				// collection row exists for this uuid under the current school id and username,
				// and 0 means none does.
				if (collectionsDao != null) {
					info = collectionsDao.getSiteInfo(rssChannelInfo.getUuid(),
							schoolId, username);
					if (info != null) {
						rssChannelInfo.setAddState(2);
					} else {
						rssChannelInfo.setAddState(0);
					}
				}

				publishProgress(rssChannelInfo);
			}
		}

		return null;
	}

	private void addVideoChannels2RSSChannels(
			List<VideoChannelInfo> videoChannelList,
			List<RssChannelInfo> rssChannelList) {
		for (Iterator<VideoChannelInfo> iterator = videoChannelList.iterator(); iterator
				.hasNext();) {
			VideoChannelInfo videoChannelInfo = iterator.next();
			rssChannelList.add(ClassBridge
					.VideoChannelInfo2RssChannelInfo(videoChannelInfo));
		}
	}

	@Override
	protected void onProgressUpdate(RssChannelInfo... values) {
		// Progress that arrives after cancellation is dropped rather than delivered.
		if (!isCancelled() && null != asyncTaskListener) {
			asyncTaskListener.onUpdateProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (null != asyncTaskListener) {
			asyncTaskListener.onPostExecute(pageInfo);
		}
		// The listener and context are released after the final callback, so the finished task
		// holds no reference to the caller.
		asyncTaskListener = null;
		context = null;

	}

	public void setAsyncTaskListener(AsyncTaskListener listener) {
		this.asyncTaskListener = listener;
	}

	public void setCollectionsDao(SqliteCollectionsDao dao) {
		this.collectionsDao = dao;
	}

}
