/*
 * Shows the current user's scanned-book records, read from a per-user SQLite DAO, and lets the
 * user reopen or delete them. Loading runs on a GetDataThread, which posts messages to
 * ScannedRecordsHandler on the UI thread. Only the handler changes contentList, the list the
 * adapter draws, and each change is followed by notifyDataSetChanged. A cover download is
 * requested for each loaded row, and each finished download redraws the list. Tapping a row opens
 * CaptureISBNLoading with a cleaned ISBN. In edit mode the adapter offers deletes: the database
 * delete runs on a plain thread, and the handler then removes the row.
 */
package com.gartetor.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.dao.SqliteScannedRecordsDao;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.main.CoverService;
import com.gartetor.scholarship.ui.SearchResultsAdapter;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.ui.CaptureISBNLoading;
import com.gartetor.util.L;
import com.gartetor.util.ToastManager;
import com.superlib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScannedRecordsActivity extends DefaultActivity implements AdapterView.OnItemClickListener, 
View.OnClickListener{
	private static final String TAG = ScannedRecordsActivity.class.getSimpleName();
	
	/**
	 * Created in onCreate on the main thread, so every message it receives is handled on the UI
	 * thread.
	 */
	private ScannedRecordsHandler handler;
	
	/**
	 * Holds the newest loader; asynGetData flags the previous one as finished before replacing it.
	 */
	private GetDataThread getDataThread;
	
	private TextView tvTitle;
	private Button btnEdit;
	private ImageView ivDone;
	private Button btnCancel;
	private ListView lvContent;
	
	private ProgressBar pbMore;
	private RelativeLayout rlWaitMore;
	
	private SqliteScannedRecordsDao scannedRecordsDao;
	
	private ArrayList<Map<String, Object>> contentList;
	private SearchResultsAdapter adapter;
	private View footerView;
	/**
	 * Paging counters read and advanced by the DATA_MORE and DATA_MORE_OK cases of the handler.
	 */
	private int currentPage = 1;
	private int totalPage;
	
	/**
	 * Read by onBackPressed, so Back leaves edit mode before it can close the screen.
	 */
	private boolean isEditState = false;
	
	private GestureDetector gestureDetector;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanned_records);
		initView();
		
		contentList = new ArrayList<Map<String,Object>>();
		handler = new ScannedRecordsHandler();
		// The adapter is given this same contentList instance, so the handler's changes appear
		// after notifyDataSetChanged.
		adapter = new SearchResultsAdapter(this, contentList, R.layout.scanned_records_list_item);
		adapter.setType(9);
		adapter.setOnDeleteListener(onDeleteListener);
		lvContent.setAdapter(adapter);
		
		// The DAO is keyed by the saved username and must be set before asynGetData, because the
		// loader thread reads it at once.
		scannedRecordsDao = SqliteScannedRecordsDao.getInstance(getApplicationContext(), SaveLoginInfo.getUsername(this));
		
		lvContent.setOnItemClickListener(this);
		ivDone.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		// Passing false makes the loader post DATA_RESET first, so the list starts empty and the
		// spinner shows.
		asynGetData(false);
		
		
	}
	
	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("扫描历史");
		ivDone = (ImageView) findViewById(R.id.btnDone);
		btnEdit = (Button) findViewById(R.id.btnLeft);
		btnEdit.setVisibility(View.VISIBLE);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setText("取消");
		
		lvContent = (ListView) findViewById(R.id.lvContent);
		
		pbMore = (ProgressBar) findViewById(R.id.pbWait);
	}	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector reports an event as handled, that event is not passed on to the views.
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

	/**
	 * The old thread is not interrupted. It checks its flag only once, after reading rows and
	 * requesting covers, so it can still post DATA_RESET or NO_RECORDS.
	 */
	protected void asynGetData(final boolean more) {
		if(getDataThread != null){
			getDataThread.setFinished(true);
		}
		getDataThread = new GetDataThread(more);
		getDataThread.start();
	}
	
	/**
	 * A null list does nothing; each map must hold a SearchResultInfo under "resultInfo". Requests
	 * are made only while CoverService.context is set.
	 */
	private void downloadCover(List<Map<String, Object>> list){
		if(list != null){
			String url = null;
			Message msg = null;
			SearchResultInfo searchResult = null;
			for(Map<String, Object> map : list){
				searchResult  = (SearchResultInfo)map.get("resultInfo");
				url = searchResult.getCoverUrl();
				// A new message is obtained for each row, because a Message can be sent only once;
				// each reply redraws the whole list.
				msg = handler.obtainMessage(ScannedRecordsHandler.COVER_READY);
				if(CoverService.context != null){
					((CoverService)CoverService.context).downloadCover(url, msg);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions at or beyond contentList, such as a footer row, are ignored.
		if(position < contentList.size()){
			SearchResultInfo searchResultInfo = (SearchResultInfo) contentList.get(position).get("resultInfo");
			Intent intent = new Intent(ScannedRecordsActivity.this, CaptureISBNLoading.class);
			
			String isbn = searchResultInfo.getIsbn();
			// Separator characters are stripped, e.g. "978-7-111-54742-6" becomes "9787111547426".
			isbn = isbn.replaceAll("·", "");
			isbn = isbn.replaceAll("-", "");
			
			intent.putExtra("CaptureIsbn", isbn);
			startActivity(intent);
		}
		
	}


	
	public void onClick(View v) {
		L.i(TAG, "v.getId():" + v.getId());
		switch (v.getId()) {
		case R.id.btnLeft:
			setEditState(true);
			break;
		case R.id.btnDone:
			// Calls the inherited onBackPressed directly, which bypasses this class's edit-mode
			// check.
			super.onBackPressed();
			break;
		case R.id.btnCancel:
			setEditState(false);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * When "more" is true, rows go out as DATA_MORE_OK; otherwise DATA_RESET is posted first and
	 * the rows follow as DATA_READY.
	 */
	class GetDataThread extends Thread{
		private boolean more = false;
		private boolean finished = false;
		public GetDataThread(boolean more){
			this.more = more;
		}
		@Override
		public void run() {
			if(!more){
				handler.obtainMessage(ScannedRecordsHandler.DATA_RESET).sendToTarget();
			}

			
			// With an empty table, the handler only hides the spinner and shows a toast, so the
			// list stays cleared.
			if (scannedRecordsDao.getCount() == 0) {
				handler.obtainMessage(ScannedRecordsHandler.NO_RECORDS).sendToTarget();
			} else {
				ArrayList<Map<String, Object>> tempList = new ArrayList<Map<String,Object>>();
				// getAll takes no page argument and returns every stored row.
				tempList = scannedRecordsDao.getAll();
				
				downloadCover(tempList);
				// A loader replaced by a newer one drops its rows here, although its cover
				// requests have already been sent.
				if(isFinished()){
					return;
				}
				if(more){
					handler.obtainMessage(ScannedRecordsHandler.DATA_MORE_OK, tempList).sendToTarget();
				}else{
					handler.obtainMessage(ScannedRecordsHandler.DATA_READY, tempList).sendToTarget();
				}
			}

		}

		public boolean isFinished() {
			return finished;
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}
	}
	
	class ScannedRecordsHandler extends Handler{
		private static final int DATA_READY = 0;
		private static final int COVER_READY = 1;
		protected static final int DATA_RESET = 2;
		private static final int DATA_MORE = 3;
		private static final int DATA_MORE_OK = 4;
		private static final int DELETE_SUCCEESSED = 5;
		private static final int NO_RECORDS = 6;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_READY:
				pbMore.setVisibility(View.GONE);
				
				addContentList((ArrayList<Map<String, Object>>) msg.obj);

				adapter.notifyDataSetChanged();
				break;
			case COVER_READY:
				adapter.notifyDataSetChanged();
				break;
			case DATA_RESET:
				pbMore.setVisibility(View.VISIBLE);
				contentList.clear();
				adapter.notifyDataSetChanged();
				break;
			case DATA_MORE:
				// A further page is loaded, with more set to true, only while currentPage is below
				// totalPage.
				if(currentPage < totalPage){
					currentPage++;
					asynGetData(true);
				}
				break;
			case DATA_MORE_OK:
				rlWaitMore.setVisibility(View.GONE);

				addContentList((ArrayList<Map<String, Object>>) msg.obj);
				
				// The footer is removed once the last page has been appended.
				if(currentPage == totalPage){
					lvContent.removeFooterView(footerView);
				}
				adapter.notifyDataSetChanged();
				break;
			case DELETE_SUCCEESSED:
				ToastManager.showTextToast(ScannedRecordsActivity.this, "删除成功");
				// Removes the first entry equal to the map carried in obj, not by position, so
				// earlier deletes cannot shift the target.
				contentList.remove(msg.obj);
				if (contentList.size() > 0) {
					adapter.setClickItem(-1);
					adapter.notifyDataSetChanged();
				} else {
					// When the last row is gone, the screen leaves edit mode.
					setEditState(false);
					lvContent.setFooterDividersEnabled(false);
				}
				break;
			case NO_RECORDS:
				pbMore.setVisibility(View.GONE);
				ToastManager.showTextToast(ScannedRecordsActivity.this, "暂无扫描记录");
				break;
			default:
				break;
			}
		}
		
		/**
		 * A null list is ignored. Rows are copied into contentList and the incoming list is then
		 * emptied.
		 */
		private void addContentList(ArrayList<Map<String, Object>> tempList){
			if (tempList != null) {
				contentList.addAll(tempList);
				tempList.clear();
				lvContent.setFooterDividersEnabled(true);
			}
		}
	}
	
	SearchResultsAdapter.OnDeleteListener onDeleteListener = new SearchResultsAdapter.OnDeleteListener() {
		@Override
		public void onDelete(int position) {
			deleteSelectedData(position);
		}
	};
	
	/**
	 * The database delete, keyed by ssnum, runs off the UI thread. The row leaves contentList only
	 * when DELETE_SUCCEESSED reaches the handler, with the row itself carried in obj.
	 */
	private void deleteSelectedData(final int position) {
		// The row is taken on the UI thread, so the worker never reads contentList.
		final Map<String, Object> item = contentList.get(position);
		new Thread() {
			public void run() {
				SearchResultInfo searchResultInfo = (SearchResultInfo) item.get("resultInfo");
				scannedRecordsDao.delete(searchResultInfo.getSsnum());
				// Posted only after delete returns; if delete throws, the thread ends and the row
				// stays listed.
				handler.obtainMessage(ScannedRecordsHandler.DELETE_SUCCEESSED, item).sendToTarget();
			}
		}.start();
	}

	/* 进入或退出编辑状态 */
	private void setEditState(boolean isEdit) {
		// Swaps Edit for Cancel, hides the done icon and clears the adapter's selected item.
		isEditState = isEdit;
		btnEdit.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		btnCancel.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		ivDone.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		adapter.setEdit(isEdit);
		adapter.setClickItem(-1);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		if(isEditState){
			setEditState(false);
		}else{
			super.onBackPressed();
		}
	}

}
