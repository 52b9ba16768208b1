/*
 * Two-level browser: it first lists storage devices from DeviceManager, then the book entries of
 * one directory at a time, which ListFilesTask fills in asynchronously as it finds them. Taps
 * enter directories or toggle selection in FileAdapter, and the import button hands a copy of the
 * selection to ImportBooksTask. showingDevices and current track which level is shown and drive
 * back navigation.
 */
package com.elnoren.bookshelf.imports;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.bookshelf.R;
import com.elnoren.core.DefaultActivity;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IShelfDao;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 浏览本地书籍：先选存储设备，再逐级进入文件夹，勾选书籍后导入书架
 */
public class ImportLocalBooksActivity extends DefaultActivity {

	@Inject
	private IShelfDao shelfDao;

	@Inject
	private IBookDao bookDao;

	/**
	 * Shared with fileAdapter, which displays it; it is cleared and refilled on each directory
	 * change.
	 */
	protected final List<ImportFileInfo> files = new ArrayList<ImportFileInfo>();
	protected FileAdapter fileAdapter;
	protected TextView tvPath;
	protected ListView lvFiles;
	private final List<Map<String, Object>> devList = new ArrayList<Map<String, Object>>();
	private boolean showingDevices;
	private File current;
	private ListFilesTask listTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_books);
		tvPath = (TextView) view(R.id.tvPath);
		lvFiles = (ListView) view(R.id.lvFiles);
		fileAdapter = new FileAdapter(this, files);
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (showingDevices) {
					listFiles(new File((String) devList.get(position).get("path")));
					return;
				}
				ImportFileInfo file = files.get(position);
				// A folder holding .pdg files is a book, so it is selected instead of entered;
				// entries already imported cannot be selected.
				if (file.isDirectory() && !BookFilter.isPdgFolder(file)) {
					listFiles(file);
				} else if (!file.isImported()) {
					fileAdapter.setSelect(file);
				}
			}
		});
		view(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importSelected();
			}
		});
		showFiles();
	}

	/** 存储设备列表 */
	protected void showFiles() {
		showingDevices = true;
		devList.clear();
		new DeviceManager(this).putDevList(devList);
		tvPath.setText(R.string.import_choose_device);
		lvFiles.setAdapter(new SimpleAdapter(this, devList, android.R.layout.simple_list_item_2, new String[] {"dev", "discript"},
				new int[] {android.R.id.text1, android.R.id.text2}));
	}

	private void listFiles(File dir) {
		showingDevices = false;
		current = dir;
		tvPath.setText(dir.getAbsolutePath());
		files.clear();
		lvFiles.setAdapter(fileAdapter);
		final ListFilesTask task = new ListFilesTask();
		listTask = task;
		task.setFilter(new BookFilter());
		task.setComparator(new FileComparatorFactory().getNameUpComparator());
		task.setBookDao(bookDao);
		task.setListener(new AsyncTaskListenerImpl() {
			@Override
			public void onUpdateProgress(Object value) {
				// Progress from an older listing is dropped, so quickly changing folders never
				// mixes entries from two directories.
				if (task != listTask) {
					return;
				}
				files.add((ImportFileInfo) value);
				fileAdapter.notifyDataSetChanged();
			}
		});
		task.execute(dir.getAbsolutePath());
	}

	private void importSelected() {
		if (fileAdapter.getSelectedCount() == 0) {
			return;
		}
		ImportBooksTask task = new ImportBooksTask(this);
		task.setShelfDao(shelfDao);
		task.setBookDao(bookDao);
		// The task gets its own copy of the selection, so clearing the adapter's selection
		// afterwards does not change what it imports.
		task.setSelectedFile(new ArrayList<ImportFileInfo>(fileAdapter.getSeletcedFiles()));
		task.setListener(new AsyncTaskListenerImpl() {
			@Override
			public void onUpdateProgress(Object value) {
				fileAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPostExecute(Object result) {
				fileAdapter.clearSelectedFiles();
				fileAdapter.notifyDataSetChanged();
				Toast.makeText(ImportLocalBooksActivity.this, R.string.import_done, Toast.LENGTH_SHORT).show();
			}
		});
		task.execute();
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity from the device list or before any folder was opened; at a
		// device root it returns to the device list, and otherwise it goes up one folder.
		if (showingDevices || current == null) {
			super.onBackPressed();
			return;
		}
		for (Map<String, Object> dev : devList) {
			// A device root is recognized only when its absolute path equals the stored path
			// string exactly.
			if (current.getAbsolutePath().equals(dev.get("path"))) {
				showFiles();
				return;
			}
		}
		listFiles(current.getParentFile());
	}
}
