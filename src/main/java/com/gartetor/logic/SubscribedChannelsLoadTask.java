/*
 * Loads a user's or guest's collected channels on a background thread and passes them one at a
 * time to an AsyncTaskListener. The resource type in params[0] picks the query. Type 5 reads all
 * of the owner's collections and tops them up with two fixed channels built from string resources
 * and saved through the DAO. It then publishes only items of types 15, 0, 5 and 10, while any
 * other type reads and publishes just that type. Before returning it copies site covers to their
 * new folder once, guarded by a stored flag. setCollectionsDao must be called before execute,
 * because doInBackground uses the DAO without a null check.
 */
package com.gartetor.logic;

import android.content.Context;

import com.elnoren.core.util.StringUtil;
import com.elnoren.reader.note.FileManager;
import com.gartetor.R;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description 加载收藏到我的频道中的资源
 */
public class SubscribedChannelsLoadTask extends MyAsyncTask<String, RssCollectionsInfo, Void> {
	
	private final static String TAG = SubscribedChannelsLoadTask.class.getSimpleName();
	
	/**
	 * Needed by the background work and getString; it is released in onPostExecute, which runs
	 * only after doInBackground has returned.
	 */
	private Context context;
    private SqliteCollectionsDao collectionsDao;
    private boolean isShowFavorite = false;
    
    /**
     * Optional; every callback checks it for null, and onPostExecute drops it.
     */
    private AsyncTaskListener asyncTaskListener;
    
	public SubscribedChannelsLoadTask(Context context) {
		this.context = context;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute() {
		if (asyncTaskListener != null)
			asyncTaskListener.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		// Default used when params[0] is empty according to StringUtil: "" gives 5 and "3" gives
		// 3. A non-numeric string makes Integer.valueOf throw NumberFormatException.
		int resourceType = 5;
		String resourceTypeStr = params[0];
		if (!StringUtil.isEmpty(resourceTypeStr))
			resourceType = Integer.valueOf(resourceTypeStr);
        String username = SaveLoginInfo.getUsername(context);
        final int schoolId = SaveLoginInfo.getSchoolId(context);
        
        List<RssCollectionsInfo> collectionsList = null;
        if (resourceType == 5) { //所有收藏内容列表项
        	// Runs before the owner's rows are read, so the presence check below sees the table as
        	// it is after this call.
        	collectionsDao.deleteFixedCollections();
        	// An empty name or "guest" selects the guest query, which filters by school only and
        	// not by owner.
        	if (username.equals("") ||  username.equals("guest")) {
        		collectionsList = collectionsDao.getGuestCollections(schoolId);
        	} else {
        		collectionsList = collectionsDao.getByOwner(schoolId, username);
        	}
        	
        	// An empty result is replaced by the fixed channels. A non-empty one only gets the
        	// fixed channels it lacks.
        	if (collectionsList == null || collectionsList.size() == 0) {
        		// The fixed channels are also written to the DAO here, so the next run finds them
        		// as ordinary rows.
        		collectionsList = getFixedChannels(schoolId, username);
        	} else {
        		// Adds the missing fixed channels to the head of this same list in place, so they
        		// are published with the rest.
        		checkFixedChannels(schoolId, username, collectionsList);
        	}
        	
        	
        } else { 
        	if (username.equals("") ||  username.equals("guest")) {
        		collectionsList = collectionsDao.getGuestCollectionsByType(new int[] { resourceType }, schoolId);
        	} else {
        		collectionsList = collectionsDao.getByTypeAndOwner(new int[] { resourceType }, schoolId, username);
        	}
        }
        
        if (collectionsList != null) {
        	for (RssCollectionsInfo collectionsInfo : collectionsList) {
    			// Stops publishing as soon as the task is cancelled, but the cover backup below
    			// still runs.
    			if (isCancelled())
    				break;
    			// 全部列表只发布这几类资源，其余类型列表全部发布
    			if (resourceType == 5
    					&& (collectionsInfo.getResourceType() == 15
    					|| collectionsInfo.getResourceType() == 0
    					|| collectionsInfo.getResourceType() == 5
    					|| collectionsInfo.getResourceType() == 10)) {	
    				// With resourceType 5, an item of type 3 is skipped here, while an item of
    				// type 15 (the type given to both fixed channels) is published.
    				publishProgress(collectionsInfo);
    			} else if (resourceType != 5) {
    				publishProgress(collectionsInfo);
    			}
    		}
        	// Only empties the list; each item already handed to publishProgress is still held by
        	// its pending UI-thread callback.
        	collectionsList.clear();
        }
        
        backUpAllSiteCover();
		return null;
	}

	/**
	 * One-time migration: on the first successful run it copies the cover of every stored
	 * collection, then sets a flag so later runs skip the work.
	 */
	private void backUpAllSiteCover() {
		boolean isSiteCoverMoved = RssSharedData.isSiteCoversMoveToNewFolder(context);
		if (!isSiteCoverMoved) {
			List<RssCollectionsInfo> collections = collectionsDao.getAll();
			L.i(TAG, "backUpAllSiteCover start");
			if(collections != null) {
				for (RssCollectionsInfo rssCollectionsInfo : collections) {
					backUpSiteCover(rssCollectionsInfo);
				}
				L.i(TAG, "backUpAllSiteCover finish");
				// The flag is saved only after a non-null list was walked, so a null result from
				// getAll leaves it unset and the next run tries again.
				RssSharedData.saveSiteCoversMoveToNewFolder(context);
			} else {
				L.i(TAG, "backUpAllSiteCover failed, collections is null");
			}
			
		}
	}

	/**
	 * Copies a cover from the old path to the site-cover path only when the destination is missing
	 * and the source exists, so it never overwrites.
	 */
	public static void backUpSiteCover(RssCollectionsInfo rssCollectionsInfo) {
		String siteId = rssCollectionsInfo.getSiteId();
		// Fixed channels use ids with this prefix and have no cover to copy.
		if (siteId == null || siteId.startsWith("fixed_site_id")) {
			L.i(TAG, "fixed site or siteid null, do not backup");
			return;
		}
		File file = new File(PathUtil.getLocalSiteCoverPath(siteId));
		if (!file.exists()) {
			String fromPath = PathUtil.getLocalCoverPath(siteId);
			File fromFile = new File(fromPath);
			if (fromFile.exists()) {
				L.i(TAG, "back up site cover success! path from:" + fromPath + ", to" + file.getAbsolutePath());
				// Copies into the destination's folder under the destination's file name, which
				// gives the same full path as file.
				FileManager.copyFile(fromFile, file.getParentFile(), file.getName());
			} else {
				L.i(TAG, "back up site cover failed! cover from not exist! path from:" + fromPath);
			}
		} else {
			L.i(TAG, "back up site cover failed! cover to exist! path to:" + file.getAbsolutePath());
		}
	}

	/**
	 * Video is checked before bookshelf. If both are missing, each is inserted at index 0, so the
	 * bookshelf ends up first.
	 */
	private void checkFixedChannels(final int schoolId, String username, List<RssCollectionsInfo> collections) {
		// 微视频
		if (!isContainChannel(collections, getString(R.string.site_id_tittle_video), getString(R.string.tittle_video))) {
			insertTittleVideo(schoolId, username, collections);
		}
		// 我的书架
		if (!isContainChannel(collections, getString(R.string.site_id_my_bookshelf), getString(R.string.bookshelf))) {
			insertMyBookshelf(schoolId, username, collections);
		}
	}

	/**
	 * Matches on site id only and stops at the first hit; the name check is used only to refresh
	 * the stored name.
	 */
	private boolean isContainChannel(List<RssCollectionsInfo> collections, String siteId, String siteName) {
		boolean isContainChannel = false;
		for (RssCollectionsInfo collection : collections) {
			if (siteId.equals(collection.getSiteId())) {
				isContainChannel = true;
				// If the stored name differs from the current string resource, the item is renamed
				// in memory and in the DAO, so the published item shows the resource text.
				if (siteName != null && !siteName.equals(collection.getSiteName())) {
					collection.setSiteName(siteName);
					collectionsDao.update(collection, collection);
				}
				break;
			}
		}
		return isContainChannel;
	}
	
	/**
	 * Both inserts put their item at index 0, so the result is [bookshelf, video].
	 */
	private List<RssCollectionsInfo> getFixedChannels(final int schoolId, String username) {
		List<RssCollectionsInfo> collections = new ArrayList<RssCollectionsInfo>();
		
		// 微视频
		insertTittleVideo(schoolId, username, collections);
		// 我的书架
		insertMyBookshelf(schoolId, username, collections);
		
		return collections;
	}
	
	/**
	 * Builds the fixed bookshelf channel with order -100, available and focus 1, and type 15 (one
	 * of the types the full list publishes). It is put at the list head and stored when a DAO is
	 * set.
	 */
	private void insertMyBookshelf(final int schoolId, String username, List<RssCollectionsInfo> collections) {
		RssCollectionsInfo myCollection = new RssCollectionsInfo();
		myCollection.setSiteName(getString(R.string.bookshelf));
		myCollection.setSiteId(getString(R.string.site_id_my_bookshelf));
		myCollection.setOwner(username);
		myCollection.setOrder(-100);
		myCollection.setSchoolId(schoolId);
		myCollection.setAvailable(1);
		myCollection.setFocus(1);
		myCollection.setResourceType(15);
		collections.add(0, myCollection);
		if(collectionsDao != null) {
			collectionsDao.insertOrUpdate(myCollection);
		}
	}
	
	/**
	 * Same as insertMyBookshelf but for the video channel; the fields differ only in the name and
	 * id resources.
	 */
	private void insertTittleVideo(final int schoolId, String username, List<RssCollectionsInfo> collections) {
		RssCollectionsInfo myCollection = new RssCollectionsInfo();
		myCollection.setSiteName(getString(R.string.tittle_video));
		myCollection.setSiteId(getString(R.string.site_id_tittle_video));
		myCollection.setOwner(username);
		myCollection.setOrder(-100);
		myCollection.setSchoolId(schoolId);
		myCollection.setAvailable(1);
		myCollection.setFocus(1);
		myCollection.setResourceType(15);
		collections.add(0, myCollection);
		if(collectionsDao != null) {
			collectionsDao.insertOrUpdate(myCollection);
		}
	}
	
	private String getString(int resId) {
		return context.getResources().getString(resId);
	}

	@Override
	 protected void onProgressUpdate(RssCollectionsInfo... values) {
		 if (!isCancelled()) {
			 // publishProgress is always called with a single item, so only the first value is
			 // used.
			 RssCollectionsInfo collectionsInfo = values[0];
			 if (asyncTaskListener != null)
				 asyncTaskListener.onUpdateProgress(collectionsInfo);
		 }
	 }
	 
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (asyncTaskListener != null)
			asyncTaskListener.onPostExecute(result);
		// Released after the final callback, so the finished task no longer holds the context or
		// the listener.
		this.context = null;
		this.asyncTaskListener = null;
	}
	
	public void setAsyncTaskListener(AsyncTaskListener asyncTaskListener) {
		this.asyncTaskListener = asyncTaskListener;
	}
	
	public void setCollectionsDao(SqliteCollectionsDao collectionsDao) {
		this.collectionsDao = collectionsDao;
	}

	public boolean isShowFavorite() {
		return isShowFavorite;
	}

	public void setShowFavorite(boolean isShowFavorite) {
		this.isShowFavorite = isShowFavorite;
	}
	
}
