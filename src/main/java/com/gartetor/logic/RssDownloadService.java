/*
 * Keeps a queue of offline subscriptions and downloads them one at a time. The binder fills and
 * edits readOfflineList, and DownloadTaskManager walks it by index, starting the next
 * RssDownSettingLoadTask only when the previous one ends. The Wi-Fi-only setting is checked on
 * each start, and progress goes to the one listener as the current index, the site name and the
 * sum of all items' progress.
 */
package com.gartetor.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.gartetor.R;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.document.RssDownloadCollectionsInfo;
import com.gartetor.document.UserSettingInfo;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline download: fetches the articles of the first page of each subscription marked for
 * offline reading (types 5 and 2) into its site table, one subscription after another, and tells
 * the listener the progress of each and of all.
 */
public class RssDownloadService extends Service {

	private final RssDownloadBinder mBinder = new RssDownloadBinder();
	/**
	 * Shared by the binder and the manager. The manager's index points into it, so a removal
	 * before that index must shift the index too.
	 */
	private final List<RssDownloadCollectionsInfo> readOfflineList = new ArrayList<RssDownloadCollectionsInfo>();
	private final DownloadTaskManager downloadTaskManager = new DownloadTaskManager();
	private UserSettingInfo userSettingInfo;
	private RssDownloadListener downloadListener;

	public interface RssDownloadListener {
		void onWifiOnlyDownload();

		void onReadOfflineListChanged();

		void onDownloadProgress(int docId, String docName, int progress);

		void onDownloadDone();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		downloadTaskManager.stop();
		super.onDestroy();
	}

	private void notifyListChanged() {
		if (downloadListener != null) {
			downloadListener.onReadOfflineListChanged();
		}
	}

	public class RssDownloadBinder extends Binder {

		/** Reloads the queue from the user's subscriptions marked for offline reading; queued ones keep their progress. */
		public void refreshOfflineList() {
			Context context = RssDownloadService.this;
			String header = getString(R.string.fixed_site_id_header);
			// The old items are copied first so that an item still queued keeps its object, and
			// with it its progress; matching uses the items' equals.
			List<RssDownloadCollectionsInfo> old = new ArrayList<RssDownloadCollectionsInfo>(readOfflineList);
			readOfflineList.clear();
			for (RssCollectionsInfo c : SqliteCollectionsDao.getInstance(context).getByTypeAndOwner(new int[] { 5, 2 },
					SaveLoginInfo.getSchoolId(context), SaveLoginInfo.getUsername(context))) {
				RssDownloadCollectionsInfo item = new RssDownloadCollectionsInfo(c);
				// Only items marked for offline reading are queued, and site ids beginning with
				// the fixed header are left out.
				if (c.getReadOffline() == 1 && !c.getSiteId().startsWith(header)) {
					readOfflineList.add(old.contains(item) ? old.get(old.indexOf(item)) : item);
				}
			}
		}

		public List<RssDownloadCollectionsInfo> getReadOfflineList() {
			return readOfflineList;
		}

		public DownloadTaskManager getDownloadTaskManager() {
			return downloadTaskManager;
		}

		public void setUserSettingInfo(UserSettingInfo info) {
			userSettingInfo = info;
		}

		public void setDownloadListener(RssDownloadListener listener) {
			downloadListener = listener;
		}

		public void addDownloadItem(RssDownloadCollectionsInfo item) {
			if (!readOfflineList.contains(item)) {
				readOfflineList.add(item);
				notifyListChanged();
			}
		}

		public void removeDownloadItem(RssDownloadCollectionsInfo item) {
			int i = readOfflineList.indexOf(item);
			if (i >= 0) {
				readOfflineList.remove(i);
				// A removal at or before the current position moves later items down one, so the
				// index moves with them and downloadNext's increment lands on the right item. With
				// index 2, removing item 1 leaves index 1, and the next download is the old item
				// 3.
				if (i <= downloadTaskManager.index) {
					downloadTaskManager.index--;
				}
				notifyListChanged();
			}
		}

		public void removeAllDownloadItems() {
			readOfflineList.clear();
			// At -1, the next start begins at the first item again.
			downloadTaskManager.index = -1;
			notifyListChanged();
		}
	}

	/**
	 * Runs the queue in order; index is that of the subscription being downloaded (-1 before the
	 * first).
	 */
	public class DownloadTaskManager {
		private int index = -1;
		private boolean running;
		private boolean canceled;
		private boolean netReady = true;
		private RssDownSettingLoadTask task;

		/** Does nothing while running, or when the user wants Wi-Fi only and there is none. */
		public void start() {
			// A second start while the chain runs would begin a parallel chain on the same index.
			if (running) {
				return;
			}
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// With Wi-Fi-only set, having no network or any other network type stops here.
			// netReady becomes false and the listener is asked to handle it.
			if (userSettingInfo != null && userSettingInfo.getWifiOnly() == 1
					&& (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)) {
				netReady = false;
				if (downloadListener != null) {
					downloadListener.onWifiOnlyDownload();
				}
				return;
			}
			netReady = true;
			running = true;
			canceled = false;
			downloadNext();
		}

		private void downloadNext() {
			index++;
			if (index >= readOfflineList.size()) {
				// Clamped back to the last position, so getIndex still names a valid item after
				// the run, or -1 for an empty queue.
				index = readOfflineList.size() - 1;
				running = false;
				if (downloadListener != null) {
					downloadListener.onDownloadDone();
				}
				return;
			}
			final RssDownloadCollectionsInfo item = readOfflineList.get(index);
			RssCollectionsInfo c = item.getCollectionsInfo();
			// Newspapers (type 2) use the search url and other types the channel url, both for
			// page 1.
			String url = c.getResourceType() == 2 ? String.format(WebInterfaces.RESOURCE_NP_SEARCH_URL, c.getSiteId(), 1)
					: String.format(WebInterfaces.RSS_CHANNEL_URL, c.getSiteId(), 1);
			task = new RssDownSettingLoadTask(SqliteSiteDao.getInstance(RssDownloadService.this, c.getSiteId()));
			task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
				@Override
				public void onUpdateProgress(Object obj) {
					if (obj instanceof Integer && (Integer) obj >= 0) {
						setItemProgress(item, (Integer) obj);
					}
				}

				@Override
				public void onPostExecute(Object result) {
					// An item counts as done (100) when its task ends, whatever the result. The
					// chain goes on only while running, so stop ends it after the current task.
					setItemProgress(item, 100);
					if (running) {
						downloadNext();
					}
				}
			});
			task.execute(url, String.valueOf(c.getResourceType()));
		}

		private void setItemProgress(RssDownloadCollectionsInfo item, int progress) {
			item.setProgress(progress);
			if (downloadListener != null) {
				downloadListener.onDownloadProgress(index, item.getCollectionsInfo().getSiteName(), getTotalItemProgress());
			}
		}

		public void stop() {
			canceled = true;
			running = false;
			if (task != null) {
				task.setStop(true);
			}
		}

		public boolean isCanceled() {
			return canceled;
		}

		public boolean isRunning() {
			return running;
		}

		/** Sets every subscription back to not downloaded, to run the queue from its start. */
		public void resetDownloadList() {
			index = -1;
			for (RssDownloadCollectionsInfo item : readOfflineList) {
				item.setProgress(0);
			}
		}

		/**
		 * Items start at 0 and reach 100 when done, so three items at 100, 100 and 40 give 240 out
		 * of 300.
		 */
		public int getTotalItemProgress() {
			int total = 0;
			for (RssDownloadCollectionsInfo item : readOfflineList) {
				total += item.getProgress();
			}
			return total;
		}

		public int getIndex() {
			return index;
		}

		public int getDownloadCount() {
			return readOfflineList.size();
		}

		public boolean isNetReady() {
			return netReady;
		}

		public void setNetReady(boolean netReady) {
			this.netReady = netReady;
		}
	}
}
