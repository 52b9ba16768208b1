/*
 * Reads the newspaper list at urls[0] in the background and turns each newspaper into a channel.
 * When a collections dao was set, each channel is marked by whether the current user and school
 * already hold it. After the listener has the result, one SimpleFileDownloadTask starts per cover
 * whose url is set but whose local file is missing. Each cover saved makes the load handler
 * receive COVER_DOWNLOAD_FINISHED, so the list can be redrawn. A null result means the list could
 * not be read, and then no covers are fetched.
 */
package com.gartetor.logic;

import android.content.Context;
import android.os.Handler;

import com.elnoren.core.util.StringUtil;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.NPChannelInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads one page of newspapers (hot, all or an area's) as channels, each marked added (2) or not
 * (0) for the current user; the result is null when the page can't be read. Covers not yet on
 * the phone are fetched afterwards, and each one posts COVER_DOWNLOAD_FINISHED to the load handler.
 */
public class NPHotRecommendAsyncTask extends MyAsyncTask<String, Void, ArrayList<RssChannelInfo>> {

	public static final int COVER_DOWNLOAD_FINISHED = 30;
	private Context context;
	private AsyncTaskListener asyncTaskListener;
	private SqliteCollectionsDao collectionsDao;
	private Handler loadHandler;

	public NPHotRecommendAsyncTask(Context context, AsyncTaskListener listener) {
		// Keeps the application context so the running task does not hold the caller's activity.
		this.context = context.getApplicationContext();
		this.asyncTaskListener = listener;
	}

	@Override
	protected ArrayList<RssChannelInfo> doInBackground(String... urls) {
		List<NPChannelInfo> nps = new ArrayList<NPChannelInfo>();
		if (JsonParser.getNPChannelList(urls[0], nps) == null) {
			return null;
		}
		String username = SaveLoginInfo.getUsername(context);
		int schoolId = SaveLoginInfo.getSchoolId(context);
		ArrayList<RssChannelInfo> channels = new ArrayList<RssChannelInfo>();
		for (NPChannelInfo np : nps) {
			RssChannelInfo channel = ClassBridge.NPChannelInfo2RssChannelInfo(np);
			if (collectionsDao != null) {
				// A collections row for this uuid, school and user means added (2), and no row
				// means 0. Without a dao the state is left as ClassBridge set it.
				channel.setAddState(collectionsDao.getSiteInfo(channel.getUuid(), schoolId, username) != null ? 2 : 0);
			}
			channels.add(channel);
		}
		return channels;
	}

	@Override
	protected void onPostExecute(ArrayList<RssChannelInfo> result) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
		asyncTaskListener = null;
		for (int i = 0; result != null && i < result.size(); i++) {
			String url = result.get(i).getImgUrl();
			String path = StringUtil.isEmpty(url) ? null : PathUtil.getImageLocalPath(url);
			if (path != null && !new File(path).exists()) {
				SimpleFileDownloadTask task = new SimpleFileDownloadTask();
				task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
					@Override
					public void onPostExecute(Object saved) {
						// loadHandler is read when each download ends, so a handler set after
						// execute still gets the messages. A null or false result sends nothing.
						if (loadHandler != null && Boolean.TRUE.equals(saved)) {
							loadHandler.sendEmptyMessage(COVER_DOWNLOAD_FINISHED);
						}
					}
				});
				task.execute(url, path);
			}
		}
	}

	public void setCollectionsDao(SqliteCollectionsDao collectionsDao) {
		this.collectionsDao = collectionsDao;
	}

	public void setLoadHandler(Handler loadHandler) {
		this.loadHandler = loadHandler;
	}
}
