/*
 * doInBackground fills three lists from one reply and stores the areas, then the cities, then the
 * schools through the DAO singletons. It keeps the areas and schools for the getters.
 * onPostExecute passes the result to the listener if one is set.
 */
package com.gartetor.school;

import android.content.Context;

import com.gartetor.WebInterfaces;
import com.gartetor.document.NamedInfo;
import com.gartetor.school.dao.SqliteAreaDao;
import com.gartetor.school.dao.SqliteCitysDao;
import com.gartetor.school.dao.SqliteSchoolsDao;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.school.document.CityInfo;
import com.gartetor.school.document.SchoolInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the school list and writes its areas, cities and schools to the local database. The
 * result is the list of schools, or null when the list could not be read.
 */
public class LoadSchoolsOnlineTask extends MyAsyncTask<Void, Void, List<NamedInfo>> {

	private Context context;
	private AsyncTaskListener asyncTaskListener;
	private List<SchoolInfo> onLineLoadedSchools;
	private List<AreaInfo> onLineLoadedAreas;

	public LoadSchoolsOnlineTask(Context context) {
		this.context = context;
	}

	@Override
	protected List<NamedInfo> doInBackground(Void... params) {
		List<AreaInfo> areas = new ArrayList<AreaInfo>();
		List<CityInfo> citys = new ArrayList<CityInfo>();
		List<SchoolInfo> schools = new ArrayList<SchoolInfo>();
		// Only 1 counts as success. Any other value leaves the database untouched and gives null.
		if (JsonParser.getSchoolList(WebInterfaces.URL_SCHOOLLIST, areas, citys, schools) != 1) {
			return null;
		}
		for (AreaInfo area : areas) {
			SqliteAreaDao.getInstance(context).insertOrUpdate(area);
		}
		for (CityInfo city : citys) {
			SqliteCitysDao.getInstance(context).insertOrUpdate(city);
		}
		for (SchoolInfo school : schools) {
			SqliteSchoolsDao.getInstance(context).insertOrUpdate(school);
		}
		// The getters return null until a download has succeeded.
		onLineLoadedAreas = areas;
		onLineLoadedSchools = schools;
		// Copied because a List<SchoolInfo> is not a List<NamedInfo> in Java generics.
		return new ArrayList<NamedInfo>(schools);
	}

	@Override
	protected void onPostExecute(List<NamedInfo> result) {
		// With no listener set, the result is dropped.
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
	}

	public void setAsynTaskListener(AsyncTaskListener asyncTaskListener) {
		this.asyncTaskListener = asyncTaskListener;
	}

	public List<SchoolInfo> getOnLineLoadedSchools() {
		return onLineLoadedSchools;
	}

	public List<AreaInfo> getOnLineLoadedAreas() {
		return onLineLoadedAreas;
	}
}
