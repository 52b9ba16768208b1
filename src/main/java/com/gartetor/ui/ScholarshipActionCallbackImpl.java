/*
 * Connects the scholarship module's callbacks to the app's saved login details, a per-user
 * favorites store and a book download helper store. Adding and removing favorites both run
 * AddResourceToFavoriteTask in the background, and a boolean flag picks the operation. When the
 * task reports success, the current time is saved as the favorite version. The favorite check and
 * the book download record are written directly on the calling thread.
 */
package com.gartetor.ui;

import android.content.Context;

import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteBookDownloadAssistDao;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.document.BookDownloadAssistInfo;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.logic.AddResourceToFavoriteTask;
import com.gartetor.scholarship.ScholarshipActionCallback;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;

public class ScholarshipActionCallbackImpl implements ScholarshipActionCallback{
	private Context context;
	public ScholarshipActionCallbackImpl(Context context) {
		this.context = context;
	}
	@Override
	public String getUsername() {		
		return SaveLoginInfo.getUsername(context.getApplicationContext());
	}	
	@Override
	public int getSchoolId() {
		return SaveLoginInfo.getSchoolId(context.getApplicationContext());
	}	
	@Override
	public void onAdd2Favorite(RssFavoriteInfo item) {
		// The DAO is looked up by the current username on every call, so favorites stay separate
		// for each logged-in user.
		SqliteFavoriteDao dao = SqliteFavoriteDao.getInstance(context, getUsername());
		// Passing true makes the task add the item. onDeleteFromFavorite uses the same task class
		// with false.
		AddResourceToFavoriteTask addResourceToFavoriteTask = new AddResourceToFavoriteTask(dao, true);
		addResourceToFavoriteTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
			@Override
			public void onPostExecute(Object object) {
				boolean successed = (Boolean) object;
				if (successed) {
					// The favorite version is bumped only when the task succeeds, so a failed add
					// leaves the stored version unchanged.
					RssSharedData.saveFavoriteVersion(context, System.currentTimeMillis());
				}
			}
		});
		addResourceToFavoriteTask.execute(item);
		
	}
	@Override
	public void onDeleteFromFavorite(RssFavoriteInfo item) {
		SqliteFavoriteDao dao = SqliteFavoriteDao.getInstance(context, getUsername());		
		AddResourceToFavoriteTask deleteFavoriteTask = new AddResourceToFavoriteTask(dao, false);
		deleteFavoriteTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
			@Override
			public void onPostExecute(Object object) {
				boolean successed = (Boolean) object;
				if (successed) {
					RssSharedData.saveFavoriteVersion(context, System.currentTimeMillis());
				}
			}
		});
		deleteFavoriteTask.execute(item);
	}
	@Override
	public boolean isInFavorite(String resId) {		
		SqliteFavoriteDao favoriteDao = SqliteFavoriteDao.getInstance(context, getUsername());
		// This is a synchronous lookup that runs on the caller's thread, unlike add and delete.
		return favoriteDao.exist(resId);
	}
	@Override
	public void onBookDownload(int schoolId, String dxid, int ssid, String d) {
		SqliteBookDownloadAssistDao bookAssistDao = SqliteBookDownloadAssistDao.getInstance(context.getApplicationContext());
		BookDownloadAssistInfo eduBookAssist = new BookDownloadAssistInfo();
		eduBookAssist.setDxNumber(dxid);
		// The numeric ids are stored as decimal strings. For example, schoolId 42 becomes unit id
		// "42".
		eduBookAssist.setSsid(String.valueOf(ssid));
		eduBookAssist.setUnitid(String.valueOf(schoolId));
		eduBookAssist.setD(d);
		bookAssistDao.insertOrUpdate(eduBookAssist);
	}
}
