/*
 * Shows the first-level catalogue of one newspaper: a header with name, ISSN, publishing period
 * and cover, above a paged list of its articles. The base activity inflates the views and runs
 * paging, while this subclass reads the newspaper from the launching intent, fills the header and
 * builds each page request. A tap on an article opens the online reader, offers a document
 * transfer through a confirmation dialog, or shows a toast that it cannot be read. Transfer
 * results come back to the UI through the shared handler.
 */
package com.gartetor.scholarship.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.elnoren.core.util.StringUtil;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.scholarship.document.DocumentTransferInfo;
import com.gartetor.scholarship.document.NPCategoryInfo;
import com.gartetor.scholarship.util.JsonParser;
import com.gartetor.util.NetUtil;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * 报纸一级目录页面
 */

public class NewspaperOneCategoryInfoActivity extends OneCategoryInfoAcitvity {
	
	/**
	 * Copied from the intent's category info in onCreate; used for the page request, the cover
	 * path and the calendar screen.
	 */
	private String npId;
	private String npName;
	private ImageCache imageCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageCache = ImageCache.getInstance();
		// Replaces the empty NPCategoryInfo the base onCreate created, so super.onCreate must run
		// first; it also inflates the views view2Data writes to. Without this extra the cast
		// yields null and the next line throws.
		npCategoryInfo = (NPCategoryInfo) getIntent().getParcelableExtra("npCategoryInfo");
		npId = npCategoryInfo.getNpid();
		npName = npCategoryInfo.getNpname();
		
		view2Data();
		// false marks a first load, so the worker posts DATA_RESET and the list is cleared before
		// page 1 arrives.
		startCatalogData(false);
	}
	
	@Override
	protected void view2Data() {
		tvTitle.setText(npName);
		jcName.setText("报名：" + npName);
		// ISSN and period are set only when present; otherwise the header keeps the layout's text.
		if(!StringUtil.isEmpty(npCategoryInfo.getIssn())){
			jcIssn.setText("ISSN：" + npCategoryInfo.getIssn());	
		}
		if(!StringUtil.isEmpty(npCategoryInfo.getPeriod())){
			jcPublishDate.setText("出版周期：" + npCategoryInfo.getPeriod());
		}
		// With an empty npId the cover view is left untouched.
		if (!StringUtil.isEmpty(npId)){
			Bitmap bitmap = imageCache.getLocalImgByPath(PathUtil.getLocalResourceCoverPath(npId));
			if (bitmap != null) {
				jourCover.setImageBitmap(bitmap);
			} else {
				jourCover.setImageResource(R.drawable.newspaper_cover_content);
			}
		}
	}

	@Override
	protected void getCategoryData(ArrayList<Map<String, Object>> temList) {
		// Called on the worker thread. hitCount is the total result count that the handler
		// compares with the loaded rows to decide paging and footer removal.
		searchUrl = String.format(ScholarshipWebInterfaces.URL_NEWSPAPER_INFO, npId, currentPage);
		hitCount = JsonParser.getSearchResultList(searchUrl, temList);
	}

	@Override
	protected void onClickMore() {
		Intent intent = new Intent(this,NPCalendarActivity.class);
		intent.putExtra("npId", npId);
		intent.putExtra("title", npName);
		startActivity(intent);
	}

	@Override
	protected void OnItemClickToTransition(final SearchResultInfo searchResultInfo) {
		String dxid = searchResultInfo.getDxid();
		// A reader URL wins; a first URL alone offers transfer; neither gives a toast.
		if(! StringUtil.isEmpty(searchResultInfo.getReaderUrl())){
			Intent intent = new Intent(this,NewsPaperWebViewer.class);
			intent.putExtra("url",searchResultInfo.getReaderUrl());
			intent.putExtra("title",searchResultInfo.getTitle());
			// Falls back to the dxid query parameter of the reader URL when the result has none.
			if(StringUtil.isEmpty(dxid)){
				dxid = NetUtil.getParam(NetUtil.parseUrl(searchResultInfo.getReaderUrl()),"dxid");
			}
			intent.putExtra("dxid",dxid);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
			
			StatWrapper.onReadNewspaperOnLine(this);
		}
		else if(!StringUtil.isEmpty(searchResultInfo.getFirsturl())){

			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("没有该文章的全文，是否进行文献传递？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							transmitDocument(searchResultInfo.getFirsturl());
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
		else{
			ToastManager.showTextToast(this, "暂不能阅读！");
		}
	}

	public void transmitDocument(final String url) {
		progressDlg.setMessage("正在进行文献传递…");
		progressDlg.show();

		new Thread() {
			@Override
			public void run() {
				// Keeps everything after the first '&', e.g. "a?x=1&y=2" gives "y=2"; with no '&',
				// indexOf is -1 and the whole URL is kept.
				String transmitParam = url.substring(url.indexOf('&') + 1);

				DocumentTransferInfo transferInfo = JsonParser.documentTransfer(ScholarshipWebInterfaces.JOURNAL_DOCUMENT_TRANSMIT_REQUEST_URL + transmitParam);
				int code = transferInfo.getCode();
				// Codes 0 and 1 both count as success; the handler dismisses the progress dialog
				// and toasts the server message either way.
				if (code == 0 || code == 1) {// 文献传递成功
					handler.obtainMessage(OneCategoryInfotHandler.TRANSMIT_OK, transferInfo.getMsg()).sendToTarget();
				} else {
					handler.obtainMessage(OneCategoryInfotHandler.TRANSMIT_ERRORS, transferInfo.getMsg()).sendToTarget();
				}
			}
		}.start();
	}
}
