/*
 * Keeps one app-wide updater that refreshes the school list from the network in two asynchronous
 * stages. update() first runs a version check, and only when that reports a change does it start
 * the download, passing the remote version so it can be saved once data arrives. At most one
 * download task runs at a time. The last task is kept so its loaded schools and areas can be read
 * afterwards, and a single registered listener receives the downloaded list.
 */
package com.gartetor.school;

import android.content.Context;

import com.gartetor.document.NamedInfo;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.school.document.SchoolInfo;
import com.gartetor.task.AsyncTaskListenerImpl;

import java.util.List;

public class UpdateSchoolManager {

	private static UpdateSchoolManager instance;
	
	private Context context;
	private LoadSchoolsOnlineTask loadSchoolsOnlineTask;
	private UpdateSchoolListener listener;
	
	private UpdateSchoolManager(Context context){
		
		this.context = context;
	}
	
	public static synchronized UpdateSchoolManager getInstance(Context context){
		if (instance == null) {
			// Holds the application context so the singleton outlives whichever screen first asked
			// for it.
			instance = new UpdateSchoolManager(context.getApplicationContext());
		}
		return instance;
	}
	
	public void update(){
		checkVersion();
	}
	
	private void checkVersion() {
		CheckVersionTask task = new CheckVersionTask(
				context);
		task.setAsynTaskListener(new AsyncTaskListenerImpl() {

			@Override
			public void onPostExecute(Object result) {
				// The check task's result is unboxed as a Boolean; false ends the update with no
				// download.
				boolean changed = ((Boolean) result).booleanValue();
				if (changed) {
					// The new version is passed along and stored only after the download succeeds.
					loadSchoolsOnline(CheckVersionTask.remoteVersion);
				}
			}
		});
		task.execute(new Void[0]);
	}
	
	public void loadSchoolsOnline() {
		// Without a version nothing is saved, even when the download succeeds.
		loadSchoolsOnline(null);
	}

	public void loadSchoolsOnline(final String schoolListVersion) {
		// A call made while a download is still running is ignored, so the version it carries is
		// not saved either.
		if (!isLoadingOnline()) {
			loadSchoolsOnlineTask = new LoadSchoolsOnlineTask(context);
			loadSchoolsOnlineTask
					.setAsynTaskListener(new AsyncTaskListenerImpl() {

						@Override
						public void onPostExecute(Object result) {
							if (listener != null) {
								// The listener field is read when the task finishes, so a listener
								// set after the start still gets the result.
								listener.onUpdateComplete(result == null ? null : (List<NamedInfo>)result);
							}
							
							if (schoolListVersion != null && result != null) {
								SaveLoginInfo.saveVersionCode(context,
										schoolListVersion);
							}
						}
					});
			loadSchoolsOnlineTask.execute(new Void[0]);
		}
	}

	/**
	 * False before the first download and again once the latest one has finished.
	 */
	public boolean isLoadingOnline() {
		return loadSchoolsOnlineTask != null
				&& !loadSchoolsOnlineTask.isFinished();
	}
	
	public UpdateSchoolListener getIstener() {
		return listener;
	}

	public void setListener(UpdateSchoolListener listener) {
		this.listener = listener;
	}
	
	public List<SchoolInfo> getOnLineLoadedSchools(){
		// Null until the first download starts; afterwards it reflects the most recent task,
		// finished or not.
		return  loadSchoolsOnlineTask == null ? null : loadSchoolsOnlineTask.getOnLineLoadedSchools();
	}
	
	public List<AreaInfo> getOnLineLoadedAreas(){
		return  loadSchoolsOnlineTask == null ? null : loadSchoolsOnlineTask.getOnLineLoadedAreas();
	}
	
	public static interface UpdateSchoolListener {
		
		void onUpdateComplete(List<NamedInfo> list);
	}
	
	public static interface VersionChangedListener {
		
		void onVersionChanged(boolean changed);
	}

}
