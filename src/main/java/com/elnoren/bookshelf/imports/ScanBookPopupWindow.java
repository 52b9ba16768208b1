/*
 * Popup that scans external storage for books as soon as it is constructed, shows running counts
 * per type, then opens the result screen. The constructor inflates the views and starts a
 * recursive ListFilesTask with BookFilter and a name comparator. FileTaskListener gets each
 * published entry, classifies it, bumps a counter and groups matches by parent folder in
 * importFiles. When the scan ends, the grouped list goes to ScanBookResultActivity and the popup
 * closes. The cancel button and dismiss both cancel the running task.
 */
package com.elnoren.bookshelf.imports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnoren.bookshelf.R;
import com.elnoren.other.dao.IBookDao;
import com.gartetor.task.AsyncTaskListenerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

public class ScanBookPopupWindow extends PopupWindow {
	private ListFilesTask listFilesTask;
	
	/**
	 * setTextViews passes the counters in pdz, pdzx, epub, pdf, txt, pdg order to match these
	 * labels.
	 */
	private String foundBooks = "PDZ(%d)  PDZX(%d)  EPUB(%d)\nPDF(%d)  TXT(%d)  PDG(%d)";
	private TextView tvTitle;
	private TextView tvFoundBooks;
	private Button btnCancel;
	
	private int foundPdz = 0;
	private int foundPdzx = 0;
	private int foundPdf = 0;
	private int foundEpub = 0;
	private int foundTxt = 0;
	private int foundPdg = 0;
	private int scanFiles = 0;
	
	private List<ImportFileInfo> importFiles;
	private Context context;

	@SuppressWarnings("deprecation")
    public ScanBookPopupWindow(Context context) {
		super(context);
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.add_book_scan, null);
		setContentView(root);
		
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
		setAnimationStyle(R.style.popupwindow_bottom_anmation);
		
		tvTitle = (TextView) root.findViewById(R.id.tvTitle);
		tvFoundBooks = (TextView) root.findViewById(R.id.tvFoundBooks);
		btnCancel = (Button) root.findViewById(R.id.btnCancel);
		
		btnCancel.setOnClickListener(onCancelListener);
		setTextViews(context);
		
		importFiles = new ArrayList<ImportFileInfo>();
		// The scan starts here, before the caller has shown the popup.
		listChildFiles(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	private void setTextViews(Context context){
		tvTitle.setText(context.getString(R.string.import_has_scanned_files, scanFiles));
		tvFoundBooks.setText(String.format(foundBooks, 
				foundPdz, foundPdzx, foundEpub, foundPdf, foundTxt, foundPdg));
	}
	
	private void listChildFiles(String path){
		// Cancels any earlier task so that only one scan feeds the counters and importFiles.
		if(null != listFilesTask && !listFilesTask.isCancelled()){
			listFilesTask.cancel(true);
		}
		
		listFilesTask = new ListFilesTask();
		listFilesTask.setListener(new FileTaskListener());
		FileComparatorFactory comparatorFactory = new FileComparatorFactory();
		listFilesTask.setComparator(comparatorFactory.getNameUpComparator());
		
		listFilesTask.setFilter(new BookFilter());
		// DFS makes the task walk the whole storage tree instead of only the top level.
		listFilesTask.setDFS(true);
		
		RoboInjector injector = RoboGuice.getInjector(context);
		IBookDao bookDao = injector.getInstance(IBookDao.class);
		listFilesTask.setBookDao(bookDao);
		
		listFilesTask.execute(path);
	}
	
	class FileTaskListener extends AsyncTaskListenerImpl{
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			Intent intent = new Intent(context, ScanBookResultActivity.class);
			HashMap<String, List<ImportFileInfo>> item = new HashMap<String, List<ImportFileInfo>>();
			// The list is wrapped in a HashMap so it goes through the Serializable putExtra
			// overload. The receiver must read key "files", then "data".
			item.put("data", importFiles);
			intent.putExtra("files", item);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
			
			// The popup is closed 500 ms later through the content view's handler rather than at
			// once.
			getContentView().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					ScanBookPopupWindow.this.dismiss();
				}
			}, 500);
		}
		
		@Override
		public void onUpdateProgress(Object value) {
			super.onUpdateProgress(value);
			
			if(null != value) {
				File file = (File) value;
				// The type tests run in order and the first match wins, so each file is counted at
				// most once. A directory counts only when it is a PDG folder.
				if(file.isFile()){
					if(BookFilter.isPdzFile(file)){
						++foundPdz;
						addFile((ImportFileInfo)file);
					} else if(BookFilter.isEpubFile(file)){
						++foundEpub;
						addFile((ImportFileInfo)file);
					} else if(BookFilter.isPdfFile(file)){
						++foundPdf;
						addFile((ImportFileInfo)file);
					} else if(BookFilter.isTxtFile(file)){
						++foundTxt;
						addFile((ImportFileInfo)file);
					} else if(BookFilter.isPdzxFile(file)){
						++foundPdzx;
						addFile((ImportFileInfo)file);
					}
				} else if(BookFilter.isPdgFolder(file)){
					++foundPdg;
					addFile((ImportFileInfo)file);
				}
			
				// Incremented for every published entry, matched or not, so the title shows all
				// entries scanned.
				++scanFiles;
				setTextViews(context);
			}
		}
	}
	
	/**
	 * Groups matches by parent directory with a linear search for a group equal to the parent. For
	 * example, /sd/a/x.pdf and /sd/a/y.txt share one "/sd/a" group, while /sd/b/z.epub creates a
	 * second group.
	 */
	private void addFile(ImportFileInfo importFile){
		boolean add = false;
		for(ImportFileInfo ifi : importFiles){
			if(ifi.equals(importFile.getParentFile())){
				ifi.addChild(importFile);
				add = true;
				break;
			}
		}
		
		if(!add){
			ImportFileInfo parent = new ImportFileInfo(importFile.getParent());
			parent.addChild(importFile);
			importFiles.add(parent);
		}
	}

	private View.OnClickListener onCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(null != listFilesTask && !listFilesTask.isCancelled()){
				listFilesTask.cancel(true);
			}
			dismiss();
		}
	};

	/**
	 * Touching outside and back close the popup here too, so a scan still running stops and does
	 * not open the result screen the user left.
	 */
	@Override
	public void dismiss() {
		listFilesTask.cancel(true);
		super.dismiss();
	}
}
