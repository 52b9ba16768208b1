/*
 * Loading screen that opens a journal in the reader. When the LoadingActivity base calls process,
 * it fetches the journal detail for the "dxid" extra and builds a PathResponse plus a Book record,
 * storing the book if its ssid is new. It then launches the reader action for a result. Failures
 * post to a main-thread handler that toasts and finishes. isFinished, set on back or onStop, keeps
 * the reader from starting after the user leaves.
 */
package com.gartetor.scholarship.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnoren.core.util.StringUtil;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.LoadingActivity;
import com.elnoren.pathserver.PathResponse;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.scholarship.document.JournalDetailInfo;
import com.gartetor.scholarship.util.JsonParser;
import com.gartetor.util.ToastManager;
import com.google.inject.Inject;

import java.util.ArrayList;

/**
 * 期刊
 *
 */
public class LoadingJournalActivity extends LoadingActivity {
	
	private static final int PAGE_TYPE_ERROR = 1;
	private boolean isFinished = false;
	
	/**
	 * Message codes for the handler; PAGE_TYPE_ERROR is declared above.
	 */
	private static final int PARSER_ERROR = 0;
	
	/**
	 * Request code passed with the reader launch.
	 */
	protected static final int ACTIVITY_PATH_REQUEST = 1026561;
	
	@Inject
	private IBookDao bookDao;
	
	/**
	 * Format pattern filled with the dxid.
	 */
	protected String JOURNAL_INFO_REQUEST_URL = ScholarshipWebInterfaces.JOURNAL_INFO_REQUEST_URL;
	
	private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PARSER_ERROR:
            	ToastManager.showTextToast(LoadingJournalActivity.this, "获取文件失败");
            	finish();
            	break;
            case PAGE_TYPE_ERROR:
            	ToastManager.showTextToast(LoadingJournalActivity.this, "解析页码失败，暂不支持该页类型");
            	finish();
            	break;
            default:
                break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loading();
	}
	
	@Override
	protected int process(Intent response) {
		// The dxid comes from the launching Intent; the response argument is not read, and the
		// return value is always 0.
		String dxid = getIntent().getStringExtra("dxid");
		openPicBook(dxid);
		return 0;
	}
	
	private void openPicBook(String dxid) {

		JournalDetailInfo jourInfo = JsonParser.getJourDetailInfo(String
				.format(JOURNAL_INFO_REQUEST_URL, dxid));
		// Skips all work if the user left while the detail was being fetched.
		if (!isFinished) {
			// A missing or empty page field counts as a fetch failure.
			if (jourInfo == null || jourInfo.getPage() == null
					|| jourInfo.getPage().equals("")) {
				handler.obtainMessage(PARSER_ERROR).sendToTarget();
				return;
			} else {
				int pageCount = 0;
				ArrayList<Integer> pageNos = null;
				// Any exception while reading page numbers, like a null result, is reported as an
				// unsupported page type.
				try {
					pageNos = jourInfo.getPageNums();
					if (pageNos == null) {
						handler.obtainMessage(PAGE_TYPE_ERROR).sendToTarget();
						return;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					handler.obtainMessage(PAGE_TYPE_ERROR).sendToTarget();
					return;
				} catch (Throwable e) {
					handler.obtainMessage(PAGE_TYPE_ERROR).sendToTarget();
					return;
				}

				PathResponse resData = new PathResponse();
				resData.setSSId(jourInfo.getSsnum());
				// Inclusive span from first to last listed page, e.g. pages 5 through 12 give 12 -
				// 5 + 1 = 8.
				pageCount = pageNos.get(pageNos.size() - 1) - pageNos.get(0) + 1;
				resData.setPages(pageCount);
				// Keys 1 to 9 start at 0, then key 6 holds the page count.
				for (int i = 1; i <= 9; i++) {
					resData.pageInfo.put(i, 0);
				}
				resData.pageInfo.put(6, pageCount);
				Book book = new Book();
				book.ssid = StringUtil.parseInt(resData.getSSId());

				// Metadata is written only for an ssid not yet stored.
				if (!bookDao.exist(book.ssid)) {
					book.title = jourInfo.getKname();
					book.author = jourInfo.getAuthor();
					book.publisher = jourInfo.getAuthorUnit();
					book.publishdate = jourInfo.getPublishDate();
					book.pageNum = resData.getPages();
					bookDao.insertIfNotExist(book);
				}
				
				book.fromType = 3;
				Intent intent = new Intent();
				// The reader is not kept in history once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setAction(ConstantModule.ReaderExAction);
				Bundle bundle = new Bundle();
				bundle.putString("title", jourInfo.getKname());
				bundle.putSerializable("pageNums", pageNos);
				bundle.putInt("fromType", 3);
				bundle.putSerializable("resdata", resData);
				bundle.putInt("startPage", pageNos.get(0));
				intent.putExtra("bookInfo", book);
				intent.putExtras(bundle);
				// Checked again because the user may have left while the request was being built.
				if (!isFinished) {
					startActivityForResult(intent, ACTIVITY_PATH_REQUEST);
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		isFinished = true;
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isFinished = true;
	}

}
