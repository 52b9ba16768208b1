/*
 * Walks a directory tree on a background thread and publishes one ImportFileInfo for each child
 * that passes the filter, is not hidden and has no "ssreader/online_cache" in its path. Each
 * directory's entries are sorted by the comparator when one is set. In DFS mode directories are
 * descended into; otherwise only their child count is recorded. A plain file is marked imported
 * when the book DAO already knows its path. Filter, comparator, listener, mode and book DAO must
 * be set before execute.
 */
package com.elnoren.bookshelf.imports;

import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IShelfDao;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class ListFilesTask extends MyAsyncTask<String, ImportFileInfo, Void> {
	/**
	 * Defaults to false, so directories are only counted unless setDFS(true) is called.
	 */
	private boolean isDFS = false;
	
	private FileFilter filter;
	private Comparator<File> comparator;
	private AsyncTaskListener listener;
	
	private IShelfDao shelfDao;
	private IBookDao bookDao;

	@Override
	protected Void doInBackground(String... params) {
		String path = params[0];
		File file = new File(path);
		listChildFiles(file);
		return null;
	}

	private void listChildFiles(File file) {
		// listFiles returns null for a path that is not a readable directory, so such a start path
		// publishes nothing.
		File[] files = file.listFiles(filter);
		
		if (null != files) {
			if (null != comparator) {
				Arrays.sort(files, 0, files.length, comparator);
			}
			
			ImportFileInfo importFile;
			for (File f : files) {
				// Checked before each entry, so after a cancel each level of recursion stops at
				// its next entry.
				if (isCancelled()) {
					return;
				}
				
				if(isOnlineCache(f.getAbsolutePath())){
					continue;
				}
				
				if(f.isHidden()){
					continue;
				}
				
				importFile = new ImportFileInfo(f.getAbsolutePath());
				if(f.isDirectory()){
					if(isDFS){
						// The subtree is published first, and this directory is published after
						// it, at the end of the loop body.
						listChildFiles(f);
					}else{
						// This count applies only the filter, so hidden and online-cache children
						// are included here though the walk would skip them.
						File[] childs = f.listFiles(filter);
						if(null != childs) {
							importFile.setChildCount(childs.length);
						}
					}
				}else{
					// Throws if setBookDao was not called and the walk reaches a plain file.
					if(bookDao.existPath(f.getAbsolutePath())){
						importFile.setImported(true);
					}
				}
				
				publishProgress(importFile);
			}
		}
	}
	
	private boolean isOnlineCache(String filePath){
		// This is a substring match on the absolute path, so the cache folder and everything
		// beneath it are skipped.
		return filePath.indexOf("ssreader/online_cache") > -1;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(null != listener){
			listener.onPreExecute();
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(null != listener){
			listener.onPostExecute(result);
		}
	}
	
	@Override
	protected void onProgressUpdate(ImportFileInfo... values) {
		super.onProgressUpdate(values);
		
		// Only the first value is forwarded, because doInBackground publishes entries one at a
		// time.
		if(null != values && values.length > 0 && null != listener){
			listener.onUpdateProgress(values[0]);
		}
	}

	public FileFilter getFilter() {
		return filter;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	public Comparator<File> getComparator() {
		return comparator;
	}

	public void setComparator(Comparator<File> comparator) {
		this.comparator = comparator;
	}

	public AsyncTaskListener getListener() {
		return listener;
	}

	public void setListener(AsyncTaskListener listener) {
		this.listener = listener;
	}

	public void setDFS(boolean isDFS) {
		this.isDFS = isDFS;
	}

	public void setShelfDao(IShelfDao shelfDao) {
		this.shelfDao = shelfDao;
	}

	public void setBookDao(IBookDao bookDao) {
		this.bookDao = bookDao;
	}

}
