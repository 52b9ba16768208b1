package com.gartetor.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.gartetor.WebInterfaces;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteRssActionHistoryDao;
import com.gartetor.document.RssSubscriptionType;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's subscriptions in step with the cloud. Each start merges the cloud list into the
 * local one; each subscribe and unsubscribe is sent to the server and kept in the action history
 * until the server has taken it, so that a merge meanwhile keeps a pending add and leaves out a
 * pending delete. Channels are named by uuid (rss, apps) or dxid (newspapers, videos, audio books).
 */
public class RssCloudService extends Service {

	private final RssCloudBinder mBinder = new RssCloudBinder();
	private final List<RssCloudListener> mListeners = new ArrayList<RssCloudListener>();
	private RssCloudUpdateSubscriptionTask mUpdateTask;

	public interface RssCloudListener {
		/** The merge may drop local subscriptions the cloud lacks: answer with updateSubscriptionConfict. */
		void onUpdateSubscriptonConflict();

		void onUpdateDone();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Before a merge that may remove local newspapers, videos, audio books or channels, the
	 * listeners are asked whether to keep them; with no listener the cloud list wins.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!mListeners.isEmpty() && !SqliteCollectionsDao.getInstance(this).getByTypeAndOwner(new int[] { 2, 3, 4, 5 },
				SaveLoginInfo.getSchoolId(this), SaveLoginInfo.getUsername(this)).isEmpty()) {
			for (RssCloudListener listener : new ArrayList<RssCloudListener>(mListeners)) {
				listener.onUpdateSubscriptonConflict();
			}
		} else {
			updateSubscription(false);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mUpdateTask != null) {
			mUpdateTask.cancle();
		}
		super.onDestroy();
	}

	private void updateSubscription(boolean saveLocal) {
		if (mUpdateTask != null && !mUpdateTask.isFinished()) {
			return;
		}
		mUpdateTask = new RssCloudUpdateSubscriptionTask(this);
		mUpdateTask.setCollectionsDao(SqliteCollectionsDao.getInstance(this));
		mUpdateTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
			@Override
			public void onPostExecute(Object changed) {
				if ((Boolean) changed) {
					RssSharedData.saveSubscriptionVersion(RssCloudService.this, System.currentTimeMillis());
					for (RssCloudListener listener : new ArrayList<RssCloudListener>(mListeners)) {
						listener.onUpdateDone();
					}
				}
			}
		});
		mUpdateTask.execute(String.valueOf(SaveLoginInfo.getSchoolId(this)), SaveLoginInfo.getUsername(this), String.valueOf(saveLocal));
	}

	/** action 1 subscribes, 2 unsubscribes. Only types 2 to 5 are kept in the cloud. */
	private void sendAction(final int action, String id, int resourceType, String cataId) {
		final String owner = SaveLoginInfo.getUsername(this);
		boolean byDxid = resourceType >= 2 && resourceType <= 4;
		final String uuid = byDxid ? null : id;
		final String dxid = byDxid ? id : null;
		final SqliteRssActionHistoryDao historyDao = SqliteRssActionHistoryDao.getInstance(this);
		historyDao.insert(uuid, dxid, owner, action, 0);
		if (resourceType < 2 || resourceType > 5) {
			return;
		}
		final String url = resourceType == 5
				? (action == 1 ? String.format(WebInterfaces.RSS_CLOUD_ADD_SUBSCRIPTION, cataId, id) : String.format(WebInterfaces.RSS_CLOUD_DEL_SUBSCRIPTION, id))
				: String.format(action == 1 ? WebInterfaces.NORMAL_CLOUD_ADD_SUBSCRIPTION : WebInterfaces.NORMAL_CLOUD_DEL_SUBSCRIPTION,
						RssSubscriptionType.getTypeStr(resourceType), id);
		new MyAsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return JsonParser.getRssCloudActionResult(url);
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				if (sent) {
					historyDao.delete(uuid, dxid, owner, 0);
				}
			}
		}.execute();
	}

	public class RssCloudBinder extends Binder {

		public void addRssCloudListener(RssCloudListener listener) {
			mListeners.add(listener);
		}

		public void removeRssClouListener(RssCloudListener listener) {
			mListeners.remove(listener);
		}

		/** Runs the merge; saveLocal keeps the local subscriptions the cloud lacks. */
		public void updateSubscriptionConfict(boolean saveLocal) {
			updateSubscription(saveLocal);
		}

		public void addSubscription(String cataId, String uuid, String name, int resourceType) {
			sendAction(1, uuid, resourceType, cataId);
		}

		public void deleteSubscription(String uuid, int resourceType) {
			sendAction(2, uuid, resourceType, null);
		}
	}
}
