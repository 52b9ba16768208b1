/*
 * Copies a channel's fields into a new subscription record for the logged-in user and school, then
 * inserts or updates it in the background. The listener set before execute receives the DAO's
 * result once on completion.
 */
package com.gartetor.logic;

import android.content.Context;

import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;

/**
 * Adds a channel to the current user's subscriptions at the current school, after the others.
 * The result is whether it was stored.
 */
public class AddSubscriptionTask extends MyAsyncTask<RssChannelInfo, Void, Boolean> {

	private Context context;
	private SqliteCollectionsDao collectionsDao;
	private AsyncTaskListener asyncTaskListener;

	public AddSubscriptionTask(Context context, SqliteCollectionsDao collectionsDao) {
		// Keeps the application context, so the task holds no reference to an Activity.
		this.context = context.getApplicationContext();
		this.collectionsDao = collectionsDao;
	}

	@Override
	protected Boolean doInBackground(RssChannelInfo... channels) {
		RssChannelInfo channel = channels[0];
		int schoolId = SaveLoginInfo.getSchoolId(context);
		String owner = SaveLoginInfo.getUsername(context);
		RssCollectionsInfo info = new RssCollectionsInfo();
		info.setSiteId(channel.getUuid());
		info.setSiteName(channel.getChannel());
		info.setCover(channel.getImgUrl());
		info.setResourceType(channel.getResourceType());
		// The channel's category name is stored in the cata id field without change.
		info.setCataId(channel.getCataName());
		info.setAvailable(channel.getAvailable());
		info.setUrl(channel.getUrl());
		info.setFocus(channel.getFocus());
		info.setNeedLogin(channel.getNeedLogin());
		info.setNeedRegist(channel.getNeedRegist());
		info.setAccountId(channel.getAccountId());
		info.setUseClientTool(channel.getUseClientTool());
		// The order is the number of subscriptions this owner already has at this school, which
		// places the new one after them. For example, with 5 stored at positions 0 to 4, the new
		// one gets 5.
		info.setOrder(collectionsDao.getByOwner(schoolId, owner).size());
		info.setOwner(owner);
		info.setSchoolId(schoolId);
		return collectionsDao.insertOrUpdate(info);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
		asyncTaskListener = null;
	}

	public void setAsyncTaskListener(AsyncTaskListener listener) {
		this.asyncTaskListener = listener;
	}
}
