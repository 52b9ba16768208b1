/*
 * Reconciles a user's locally stored collection entries for one school with the cloud subscription
 * list fetched from a web interface. doInBackground reads the school id, username and a save-local
 * flag from its arguments, loads both lists and merges them by key in getMerginHashMap. Entries
 * found only locally may be deleted along with their cover file, and entries found only in the
 * cloud are inserted, unless the action history holds a matching record. The Context constructor
 * and setCollectionsDao must both be used before execution, since the code reads context and calls
 * the DAO. cancle sets stoped, which both the merge loop and the reconcile loop check.
 */
package com.gartetor.logic;

import android.content.Context;

import com.gartetor.R;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteRssActionHistoryDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssCloudSubscriptionInfo;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RssCloudUpdateSubscriptionTask extends MyAsyncTask<String, Void, Boolean> {

	private SqliteCollectionsDao collectionsDao;
	private AsyncTaskListener asyncTaskListener;
	private Context context;
	private boolean stoped = false;

	public RssCloudUpdateSubscriptionTask() {

	}

	public RssCloudUpdateSubscriptionTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... args) {
		// args must hold at least three strings: a numeric school id (parseInt throws otherwise),
		// the username, and a flag that parseBoolean reads as true only for case-insensitive
		// "true".
		int schoolId = Integer.parseInt(args[0]);
		String username = args[1];
		boolean saveLocal = Boolean.parseBoolean(args[2]);
		boolean hasChanged = false;

		if (username == null) {
			return false;
		}

		// 获取本地收藏中的所有条目
		List<RssCollectionsInfo> collections = collectionsDao.getByOwner(
				schoolId, username);

		// 获取云端订阅中的所有条目
		List<RssCloudSubscriptionInfo> cloudSubsriptions = new ArrayList<RssCloudSubscriptionInfo>();
		int result = JsonParser.getRssCloudSubscriptions(
				WebInterfaces.RSS_CLOUD_UPDATE_SUBSCRIPTION, cloudSubsriptions);
		// A parser result of 2 ends the run with false before anything local is touched; any other
		// result proceeds with whatever the parser added to the list.
		if (result == 2) {
			return false;
		}

		// 将以上两个集合合并
		HashMap<String, MerginRssCollectionsInfo> merginMap = getMerginHashMap(
				collections, cloudSubsriptions);
		// HashMap value order is unspecified; entries flagged FROM_BOTH (3) match neither branch
		// below and stay as they are.
		Collection<MerginRssCollectionsInfo> mcs = merginMap.values();

		for (MerginRssCollectionsInfo mc : mcs) {
			// stoped is set from another thread by cancle; changes already made to earlier entries
			// are kept when the loop exits here.
			if (stoped) {
				return false;
			}
			if (mc.sourceFlags == MerginRssCollectionsInfo.FROM_DAO) {
				// 本地收藏中存在，服务器订阅中不存在，如果非本地收藏则删除本地收藏，否则继续存在
				String fixHeader = context.getString(R.string.fixed_site_id_header);
				// A local-only entry is removed only if saveLocal is false, its site id lacks the
				// fixed header string and its type is not 15, 10 or 0; for example, a saveLocal
				// argument of "true" keeps every local-only entry.
				if (!saveLocal && collectionsDao != null
						&& // 是非本地收藏
						!mc.collectionInfo.getSiteId().startsWith(fixHeader) // 非固定收藏
						&& // 排除资源类型 15、10、0 的条目
						!(mc.collectionInfo.getResourceType() == 15
								|| mc.collectionInfo.getResourceType() == 10 || mc
								.collectionInfo.getResourceType() == 0)) {
					boolean isInAcitonHistory;

					// 类型 5 以 siteId 作为 uuid 查询，其他类型作为 dxid 查询
					if (mc.collectionInfo.getResourceType() == 5) {
						isInAcitonHistory = checkInActionHistory(mc.collectionInfo.getSiteId(), null, username,
								1, 0);
					} else {
						isInAcitonHistory = checkInActionHistory(null, mc.collectionInfo.getSiteId(), username,
								1, 0);
					}
					// 操作历史中有记录的条目不删除
					if (!isInAcitonHistory) {
						collectionsDao.delete(mc.collectionInfo.getSiteId(), schoolId, username);
					}

					// 删除收藏相应的封面
					String coverPath = PathUtil.getLocalSiteCoverPath(mc.collectionInfo.getSiteId());
					File f = new File(coverPath);
					if (f.exists()) {
						f.delete();
					}

					hasChanged = true;
				}
			} else if (mc.sourceFlags == MerginRssCollectionsInfo.FROM_CLOUD) {
				// 本地收藏中不存在，服务器订阅中存在，添加到本地收藏
				boolean isInAcitonHistory;
				// Cloud-only entries are checked with action 2 rather than the 1 used for
				// deletions, so a matching history record stops the entry from being inserted
				// again.
				if (mc.collectionInfo.getResourceType() == 5) {
					isInAcitonHistory = checkInActionHistory(mc.collectionInfo.getSiteId(), null, username,
							2, 0);
				} else {
					isInAcitonHistory = checkInActionHistory(null, mc.collectionInfo.getSiteId(), username,
							2, 0);
				}
				if (collectionsDao != null && !isInAcitonHistory) {
					// Owner and school id come from the task arguments, so the inserted row
					// matches the getByOwner query at the start of a later run.
					mc.collectionInfo.setOwner(username);
					mc.collectionInfo.setSchoolId(schoolId);
					collectionsDao.insertOrUpdate(mc.collectionInfo);
					hasChanged = true;
				}
			}
		}

		// Returns true only if a delete or insert branch ran; a null username, a cancel or a fetch
		// result of 2 all give false.
		return hasChanged;
	}

	/**
	 * 判断操作历史中是否有uuid或dxid指定的条目
	 */
	private boolean checkInActionHistory(String uuid, String dxid,
			String userId, int action, int actionType) {
		// The singleton is looked up from the application context on each call, so context must
		// still be set; onPostExecute clears it.
		SqliteRssActionHistoryDao rssAcitonHistoryDao = SqliteRssActionHistoryDao
				.getInstance(context.getApplicationContext());
		return rssAcitonHistoryDao.exist(uuid, dxid, userId, action, actionType);
	}

	/**
	 * Local entries are keyed by site id and cloud entries by uuid or dxid, with source bits OR-ed
	 * together; for local "a","b" and a type 5 cloud uuid "b", the map holds a=1 and b=3. A stop
	 * returns the partial map.
	 */
	private HashMap<String, MerginRssCollectionsInfo> getMerginHashMap(
			List<RssCollectionsInfo> collections,
			List<RssCloudSubscriptionInfo> cloudSubscriptions) {

		HashMap<String, MerginRssCollectionsInfo> merginMap = new HashMap<String, MerginRssCollectionsInfo>();

		// 单独加入本地收藏
		if (collections != null) {
			for (RssCollectionsInfo c : collections) {
				if (stoped) {
					break;
				}

				String uuid = c.getSiteId();

				// 从merginMap中获取对应条目
				MerginRssCollectionsInfo mc = merginMap.get(uuid);

				// 如果为空，则创建相应条目
				if (mc == null) {
					mc = new MerginRssCollectionsInfo();
					mc.collectionInfo = c;

					merginMap.put(uuid, mc);
				}

				// 本地收藏源自于数据库
				mc.sourceFlags = mc.sourceFlags | MerginRssCollectionsInfo.FROM_DAO;
			}
		}

		// 再加入云订阅条目
		if (cloudSubscriptions != null) {
			for (RssCloudSubscriptionInfo cs : cloudSubscriptions) {
				if (stoped) {
					break;
				}

				int type = cs.getScribeType();

				// 类型 5 使用 uuid，类型 2、3、4 使用 dxid，其他类型忽略
				String uuid;
				if (type == 5) {
					uuid = cs.getUuid();
				} else if (type == 2 || type == 3 || type == 4) {
					uuid = cs.getDxid();
				} else {
					continue;
				}

				// 从merginMap中获取对应条目
				MerginRssCollectionsInfo mc = merginMap.get(uuid);

				// 如果为空，则创建相应条目
				if (mc == null) {
					mc = new MerginRssCollectionsInfo();
					// Conversion happens only when no local entry has the key, so a shared key
					// keeps the local object and only gains the cloud bit.
					mc.collectionInfo = ClassBridge.RssCloudSubscriptionInfo2RssCollectionsInfo(cs);
					merginMap.put(uuid, mc);
				}

				// 云订阅条目源自于云
				mc.sourceFlags = mc.sourceFlags | MerginRssCollectionsInfo.FROM_CLOUD;
			}
		}

		return merginMap;
	}

	/**
	 * sourceFlags holds bit flags: 1 for local, 2 for cloud, 3 for both.
	 */
	class MerginRssCollectionsInfo {
		public static final int FROM_DAO = 0x01; // 从数据库
		public static final int FROM_CLOUD = 0x02; // 从网络获得
		public static final int FROM_BOTH = FROM_DAO | FROM_CLOUD; // 两者都有

		public int sourceFlags = 0;
		public RssCollectionsInfo collectionInfo;
	}

	public void cancle() {
		// cancel(true) may interrupt the worker, while stoped makes the loops exit at their next
		// check.
		super.cancel(true);
		stoped = true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (asyncTaskListener != null) {
			asyncTaskListener.onPreExecute();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}

		// After delivery the listener and context are dropped, so checkInActionHistory and the
		// getString call cannot run on this instance afterwards.
		asyncTaskListener = null;
		context = null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		if (asyncTaskListener != null) {
			asyncTaskListener.onUpdateProgress(values);
		}
	}

	public SqliteCollectionsDao getCollectionsDao() {
		return collectionsDao;
	}

	public void setCollectionsDao(SqliteCollectionsDao collectionsDao) {
		this.collectionsDao = collectionsDao;
	}

	public AsyncTaskListener getAsyncTaskListener() {
		return asyncTaskListener;
	}

	public void setAsyncTaskListener(AsyncTaskListener asyncTaskListener) {
		this.asyncTaskListener = asyncTaskListener;
	}

}
