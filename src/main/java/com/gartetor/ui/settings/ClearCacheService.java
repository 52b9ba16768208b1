/*
 * A bound service that measures and empties an image cache folder and the download folder under
 * the home folder. Clients bind, set a ClearCacheListener on the returned binder, then call
 * calculateCacheSize or clearCache. Each call starts a worker thread unless one of that kind is
 * still alive. Workers report to CalcAndClearCacheHandler, which runs on the main thread and calls
 * the listener. Clearing deletes the current user's per-site database rows, runs two one-time
 * cover backups, then deletes the top-level entries of both folders while posting progress toasts.
 * A finished clear starts a fresh size calculation.
 */
package com.gartetor.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.other.util.UtilBookFileCover;
import com.elnoren.reader.note.FileManager;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.logic.SubscribedChannelsLoadTask;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.util.L;
import com.gartetor.util.ToastManager;
import com.google.inject.Inject;
import com.superlib.R;

import java.io.File;
import java.util.List;

import roboguice.service.RoboService;

public class ClearCacheService extends RoboService {
	private static final String TAG = ClearCacheService.class.getSimpleName();
	private Context context;
	/**
	 * Created in onCreate and returned from every onBind.
	 */
	private ClearCacheBinder mBinder;
	/**
	 * May stay null; every callback site checks it first.
	 */
	private ClearCacheListener clearCacheListener;
	
	private CalcAndClearCacheHandler calcAndClearCacheHandler;

	private File imgFolder;	
	private File downloadFolder;
	
	private ClearCacheThread clearCacheThread;
	
	public SqliteCollectionsDao collectionsDao;
	/**
	 * Reassigned for each site inside clearAllSqliteData.
	 */
	public SqliteSiteDao siteDao;
	
	@Inject
	protected IShelfDao shelfDao;
	
	/**
	 * Callbacks arrive on the main-thread handler. onCalcCacheNotFinished is sent when clearCache
	 * is asked for while a size calculation is still running.
	 */
	public interface ClearCacheListener {
		public void onClearCacheFinished();
		public void onCalcCacheFinished(long size);
		public void onCalcCacheNotFinished();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
		calcAndClearCacheHandler = new CalcAndClearCacheHandler();
		
		// Both folders are fixed at creation, and the size and clear operations both work on these
		// two.
		imgFolder = new File(PathUtil.getImgFolderPath());
		
		downloadFolder = new File(ConstantModule.homeFolder, "download");
		
		context = this;
		collectionsDao = SqliteCollectionsDao.getInstance(
				getApplicationContext());		

		mBinder = new ClearCacheBinder();
	}
	
	public class ClearCacheBinder extends Binder {
		public void calculateCacheSize() {
			startCalcCacheSizeThread();
		}
		
		public void clearCache() {
			startClearCacheThread();			
		}
		
		public void setClearCacheListener(ClearCacheListener clearCacheListener) {
			ClearCacheService.this.clearCacheListener = clearCacheListener;
		}
	}
	
	/**
	 * At most one calculation thread runs at a time. A call while it is alive is ignored and gives
	 * no extra callback.
	 */
	private void startCalcCacheSizeThread() {
		if (calcCacheSizeThread == null || !calcCacheSizeThread.isAlive()) {
			calcCacheSizeThread = new CalcCacheSizeThread();
			calcCacheSizeThread.start();
		}
	}
	
	private CalcCacheSizeThread calcCacheSizeThread;
	class CalcCacheSizeThread extends Thread {
		@Override
		public void run() {
			// The result is boxed in a Long for the handler, which casts it back for
			// onCalcCacheFinished.
			long size = getFileSize(imgFolder) + getFileSize(downloadFolder);
			calcAndClearCacheHandler.obtainMessage(CalcAndClearCacheHandler.CALC_FINISHED, Long.valueOf(size)).sendToTarget();
		} 
		
		/**
		 * Recursive sum: a plain file gives its length and a directory sums its children. A folder
		 * that is missing or cannot be listed, where listFiles returns null, counts as zero.
		 */
		private long getFileSize(File file){  
			long size = 0;  
			if (file.isFile()){  
				size = file.length();  
			} else {
				File[] flist = file.listFiles();  
				if (flist != null) {
					for(int i = 0; i < flist.length; i++){  
						if(flist[i].isDirectory()){  
							size = size + getFileSize(flist[i]);   
						} else {  
							size = size + flist[i].length();   
						}  
					}  
				}
			}  
			return size;  
		} 
	}
	
	/**
	 * Refuses to clear while a size calculation runs and tells the listener;
	 * isCalculatingCacheThread also shows a toast. Otherwise it starts a clear unless one is still
	 * alive.
	 */
	private void startClearCacheThread() {
		if (isCalculatingCacheThread()) {
			if (clearCacheListener != null) {
				clearCacheListener.onCalcCacheNotFinished();			
			}
		} else if (clearCacheThread == null || !clearCacheThread.isAlive()) {
			clearCacheThread = new ClearCacheThread(calcAndClearCacheHandler);
			clearCacheThread.start();
		}
	}
	
	/**
	 * Shows the not-finished toast whenever it returns true.
	 */
	private boolean isCalculatingCacheThread() {
		if (calcCacheSizeThread != null && calcCacheSizeThread.isAlive()) {
			ToastManager.showTextToast(context, R.string.message_remove_cache_not_finished);
			return true;
		}
		return false;
	}	
	
	private class ClearCacheThread extends Thread {
		Handler mHandler;
		public ClearCacheThread(CalcAndClearCacheHandler handler) {
			mHandler = handler;
		}
		
		@Override
		public void run() {
			// START_DELETE resets the handler's clock state before any work. DELETE_FINISHED is
			// still sent when clearCaches returns early for a null collection list.
			mHandler.sendEmptyMessage(CalcAndClearCacheHandler.START_DELETE);
			clearCaches();
			mHandler.sendEmptyMessage(CalcAndClearCacheHandler.DELETE_FINISHED);
		}

		/**
		 * 备份所有站点的封面到新的封面保存文件夹中，只执行一次
		 */
		private void backUpAllSiteCover() {
			// Guarded by a stored flag, so the copy runs once; the flag is saved after the loop.
			if(!RssSharedData.isSiteCoversMoveToNewFolder(context))
			{
				List<RssCollectionsInfo> siteList = collectionsDao.getAll();
				for(RssCollectionsInfo site : siteList)
				{
					SubscribedChannelsLoadTask.backUpSiteCover(site);
				}
				RssSharedData.saveSiteCoversMoveToNewFolder(context);
			}
		}

		private void backupAllOpdsCovers() {
			// 把opds封面复制到book的封面目录，只执行一次
			if(!RssSharedData.isOpdsCoverToBookFolder(context))
			{
				L.i(TAG, "back up opds covers start");
				List<Book> books = shelfDao.getAllshelfbooks();
				if(books != null)
				{
					for(Book book : books)
					{
						File coverFileTo = UtilBookFileCover.getCoverFile(book.ssid);
						// Covers already in the book folder are kept. Only missing ones are copied
						// from the OPDS path, and a missing source is just logged.
						if(!coverFileTo.exists())
						{
							String coverPathFrom = PathUtil.getLocalOpdsCoverPath(book.ssid);
							File coverFileFrom = new File(coverPathFrom);
							if(coverFileFrom.exists())
							{
								FileManager.copyFile(coverFileFrom, coverFileTo.getParentFile(), coverFileTo.getName());
							} else {
								L.i(TAG, "back up opds cover failed, cover file from not exist:" + coverPathFrom);
							}
						} else {
							L.i(TAG, "back up opds cover failed, cover file to exist:" + coverFileTo.getAbsolutePath());
						}
					}
					RssSharedData.saveOpdsCoverToBookFolder(context);
					L.i(TAG, "back up opds covers finish");
				} else {
					// The done flag is saved even with no shelf list, so the backup is not
					// retried.
					L.i(TAG, "back up opds covers failed, no books");
					RssSharedData.saveOpdsCoverToBookFolder(context);
				}
			}
		}
		
		private void clearCaches() {
			List<RssCollectionsInfo> collections = getCurrentUserCollections();
			// Nothing is deleted when the owner lookup returns null.
			if (collections == null) return;
			
			File[] imgFiles = imgFolder.listFiles();
			File[] downloadFiles = downloadFolder.listFiles();
			int imagesSize = (imgFiles == null ? 0 : imgFiles.length) + 
				(downloadFiles == null ? 0 : downloadFiles.length);
			L.i(TAG, "delete imagesSize :" + imagesSize + ", collection size:" + collections.size());
			// Progress units are one per site plus one per 50 files. Example: 3 sites and 120
			// files give 3 + 2 = 5 units, so after the sites the toast reads 3*100/5 = 60%.
			int totalDeleteSize = collections.size() + (imagesSize / 50);
			int curDeleteSize = 0;
			
			curDeleteSize = clearAllSqliteData(collections, totalDeleteSize, curDeleteSize);
			
			// Both backups run after the site rows are cleared and before the cache folders are
			// emptied.
			backupAllOpdsCovers();
			backUpAllSiteCover();
			
			clearAllImages(imgFiles, downloadFiles, totalDeleteSize, curDeleteSize);
		}

		private List<RssCollectionsInfo> getCurrentUserCollections() {
			int schoolId = SaveLoginInfo.getSchoolId(context.getApplicationContext());
			String owner = SaveLoginInfo.getUsername(context.getApplicationContext());
			
			List<RssCollectionsInfo> collections = collectionsDao.getByOwner(schoolId, owner);
			return collections;
		}
		
		private int clearAllSqliteData(List<RssCollectionsInfo> collections, int totalDeleteSize, int curDeleteSize) 
		{
			for (int i = 0; i < collections.size(); i++) {
				// One SqliteSiteDao per site id; all of that site's rows are deleted and count as
				// one progress unit.
				siteDao = SqliteSiteDao.getInstance(getApplicationContext(), collections.get(i).getSiteId());
				siteDao.deleteAll();
				curDeleteSize++;
				L.i(TAG, "delete site dao:" + curDeleteSize*100/totalDeleteSize + "%");
				mHandler.obtainMessage(CalcAndClearCacheHandler.ONPROCESS, 
						getString(R.string.message_remove_cache_progress) +
						curDeleteSize*100/totalDeleteSize + "%").sendToTarget();
			}
			return curDeleteSize;
		}
		
		private void clearAllImages(File[] imgFiles, File[] downloadFiles,
				int totalDeleteSize, int curDeleteSize) 
		{
			if (imgFiles != null) {
				for (int i = 0; i < imgFiles.length; i++) {
					// Each 50th file (index 50, 100, ...) advances one unit and posts a toast,
					// matching the imagesSize / 50 term in the total.
					if (i > 0 && i % 50 == 0) {
						L.i(TAG, "delete image covers:" + curDeleteSize*100/totalDeleteSize + "%");
						curDeleteSize++;
						mHandler.obtainMessage(CalcAndClearCacheHandler.ONPROCESS, 
								getString(R.string.message_remove_cache_progress) +
								curDeleteSize*100/totalDeleteSize + "%").sendToTarget();
					}
					// Only top-level entries are deleted. File.delete returns false without
					// throwing for a non-empty directory, which stays in place.
					imgFiles[i].delete();
				}
			}
			if (downloadFiles != null) {
				for (int i = 0; i < downloadFiles.length; i++) {
					if (i > 0 && i % 50 == 0) {
						L.i(TAG, "delete image covers:" + curDeleteSize*100/totalDeleteSize + "%");
						curDeleteSize++;
						mHandler.obtainMessage(CalcAndClearCacheHandler.ONPROCESS, 
								getString(R.string.message_remove_cache_progress) +
								curDeleteSize*100/totalDeleteSize + "%").sendToTarget();
					}
					downloadFiles[i].delete();
				}
			}
			// A final 100% post is sent whatever count the units reached.
			mHandler.obtainMessage(CalcAndClearCacheHandler.ONPROCESS, 
					getString(R.string.message_remove_cache_progress) +
					100 + "%").sendToTarget();
		}
	}

	/**
	 * Created in onCreate on the main thread. It turns worker messages into toasts and listener
	 * calls.
	 */
	private class CalcAndClearCacheHandler extends Handler {
		private static final int START_DELETE = 0;
		private static final int ONPROCESS = 1;
		private static final int CALC_FINISHED = 2;
		private static final int DELETE_FINISHED = 3;
		private Thread myClock;
		private int clock;
		
		/**
		 * Keeps the clock loop running. START_DELETE sets it and DELETE_FINISHED clears it, which
		 * ends the loop within one 100 ms step.
		 */
		private boolean isClocking = true;
		/**
		 * The last progress text, replayed when the clock posts an ONPROCESS with no text.
		 */
		private String lastMsgString;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_DELETE:
				isClocking = true;
				// Dropping the old clock lets the next ONPROCESS start a new clock thread.
				myClock = null;
				break;
			case ONPROCESS:
				L.i(TAG, "ONPROCESS");
				// A null obj comes from the clock. It is replaced by the last text, which is still
				// null if no real progress has arrived yet.
				if (msg.obj == null) {
					msg.obj = lastMsgString;
					L.i(TAG, "get clock thread show  request, msg obj:" + lastMsgString);
				} else {
					lastMsgString = (String) msg.obj;					
				}				
				if (msg.obj != null) {
					ToastManager.showTextToast(context, (String) msg.obj);
				}
				startOrResetClock();
				break;
			case CALC_FINISHED:
				if (clearCacheListener != null) {
					clearCacheListener.onCalcCacheFinished((Long) msg.obj);
				}
				break;
			case DELETE_FINISHED:
				isClocking = false;
				L.i(TAG, "DELETE_FINISHED");
				ToastManager.showTextToast(context, R.string.message_remove_cache_complete);
				if (clearCacheListener != null) {
					clearCacheListener.onClearCacheFinished();
				}
				// Recalculating after a clear gives the listener the new size through
				// onCalcCacheFinished.
				startCalcCacheSizeThread();
				break;
			default:
				break;
			}
		}
		
		// Re-shows the last progress message periodically until deletion finishes
		private void startOrResetClock(){
			if (myClock == null) {
				myClock = new Thread() {
					@Override
					public void run() {
						super.run();
						// The countdown drops once per 100 ms sleep. From 5, the first replay is
						// posted after 7 sleeps (about 0.7 s). After that it resets to 5 and drops
						// again at once, so later replays come every 6 sleeps.
						clock = 5;
						while (isClocking) {
							SystemClock.sleep(100);
							if (clock < 0) {
								if (isClocking) {
									calcAndClearCacheHandler.obtainMessage(ONPROCESS).sendToTarget();
								}
								clock = 5;
							}
							clock--;
						}
					}
				};
				myClock.start();
			} else {
				// The clock is already running, so the countdown restarts. A fresh progress toast
				// is therefore not followed by an immediate replay.
				clock = 5;
			}
		}
	}
}
