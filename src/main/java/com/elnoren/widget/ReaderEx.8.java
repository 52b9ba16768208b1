package com.elnoren.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.document.MuluElement;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.bookCert;
import com.elnoren.other.document.Book;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.bookCatelog;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.readerex.R;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.metaDataHandler;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;

import roboguice.activity.RoboActivity;

public class ReaderEx<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
	View.OnTouchListener, ReaderViewActionListener, ScreenProvider {
	// ////////////////////////////////////////////////定义重要和常用对象////////////////////////////////
	@Inject
	private BookmarkMgrEx bookmarkMgr;
	private PdgInfo pdgInfo;
	private PathResponse resData;// Web方式打开的图书，用于保存服务器返回的图书信息
	private BookmarkAdapterEx bookmarkAdapter;
	private MuluAdapter muluAdapter;
	public Book metaData; // 记录图书元数据的类
	public bookCert certData;
	
	private LinearLayout toolBarTop;
	private LinearLayout toolBarBottom;
	private boolean toolBarView = false;

	private ImageButton categoryButton;
	private ImageButton bookmarksButton;
	private ImageButton mNoteListBtn;
	private ImageButton mReadSettingsBtn;
	
	protected ReaderViewEx mReaderViewEx;
	private CurlView mCurlView;
	private GridInputProcessorCurl mInputProcessorCurl;
	protected BitmapProvider mBitmapProvider;
	private BitmapManager bmManager;

	private int mReadType;

	private int mBookType;

	public final Handler handler;

	protected int mState;

	private PageInfo openBookPI;// 记录打开书籍时书籍的页码类型与对应的页码值

	/**
	 * Also selects day or night button images and popup backgrounds.
	 */
	private int mReadMode;// 阅读模式，0 普通 1 夜间
	
	protected int mTotalPage;
	

	protected String ssId;

	private int mExtraPageType;
	private int mExtraPageNo;

	/**
	 * Keyed by page type.
	 */
	private HashMap<Integer, Integer> pageInfo;

	private int startPage;

	private PdgParserEx parser;

	
	private File infoRuleFile;
	private pdzParser pdfparser;

	private Map<String, Object> mapDefaultBookmark; // 默认书签信息
	
	private ArrayList<MuluElement> mPdfOutlinesCount;
	private ArrayList<MuluElement> mPdfOutlines;

	private boolean getMetaData() {
		String xml = null;
		// Type 1 reads metadata through parser and type 2 through pdfparser; every other type
		// returns false without parsing.
		if (mBookType == 1)
			xml = parser.getMetaData();
		else if (mBookType == 2)
			xml = pdfparser.getMetaData();
		else
			return false;

		return parseMetaData(xml);
	}
	private boolean getMetaData(String path) {
		String xml = parser.getMetaDataEx(path);
		// Text shorter than four characters counts as no metadata.
		if(xml == null || xml.length() < 4)
			return false;
		return parseMetaData(xml);
	}

	private boolean parseMetaData(String xml) {
		if(xml == null || xml.length() < 4)
			return false;
		try {
			// xr->由Factory 创建，生成 Reader
			// sp->有Factory 创建，生成 Parser
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			metaDataHandler handler = new metaDataHandler();
			xr.setContentHandler(handler); // 分发事件的对象
			// getBytes uses the platform default charset.
			xr.parse(new InputSource(new ByteArrayInputStream(xml.getBytes())));
			metaData = new Book();
			metaData = handler.getBookMetaData();
		} catch (Exception e) {
			return false;
		}
		// Success depends on certData having been set before the call: a document that parses
		// still yields false when certData is null, though metaData has already been replaced.
		if (certData != null)
			return true;
		else
			return false;
	}

	public Book getBookMeta() {
		return metaData;
	}

	private boolean getPageInfo() {
		// Only read type 0 fills pageInfo per book type; other read types handle only type 50. The
		// method always returns true.
		if (mReadType == 0) {
			if (mBookType == 101 || mBookType == 102){
				// 设置标准电子书的初始化状态值
				pageInfo.put(6,mTotalPage);
			}
			else if (mBookType == 50) {
				// This replaces the map with the one held by pdgInfo instead of filling it, so
				// later changes through either reference are shared.
				pageInfo = pdgInfo.pageInfo;
			} else if (mBookType == 51) {// 合并后的pdf文件path
				if (infoRuleFile.exists()) {
					int[] rtv = pdfparser.getPdgPageInfo(infoRuleFile
							.getAbsolutePath());
					int size = rtv.length;
					// Index 0 of the returned array is never stored in pageInfo; entry i becomes
					// the value for page type i.
					for (int i = 1; i < size; i++)
						pageInfo.put(i, rtv[i]);
					// Key 6 supplies mTotalPage here, the same key that types 101 and 102 fill
					// from mTotalPage.
					mTotalPage = pageInfo.get(6);
				}
			} else if (mBookType == 1) {
				int[] rtv = parser.getPageInfo();
				// startPage is the first array entry minus one, e.g. rtv[0] = 5 gives startPage 4;
				// getDefaultBookmark uses it as the lower bound and fallback for type 6 pages.
				startPage = rtv[0] - 1;
				if (rtv != null) {
					int size = rtv.length;
					for (int i = 1; i < size; i++) {
						pageInfo.put(i, rtv[i]);
					}
				}
			}else if (mBookType == 2) {// 单本的pdf文件
				int[] rtv = pdfparser.getPageInfo();
				if (rtv != null) {
					int size = rtv.length;
					for (int i = 1; i < size; i++)
						pageInfo.put(i, rtv[i]);
				}
				
			}
			
		} else {

			if (mBookType == 50) {
				pageInfo = resData.pageInfo;
			}
		}

		return true;
	}

	public HashMap<Integer, Integer> getBookPageInfo() {
		return pageInfo;
	}

	public int getStartPage() {
		return startPage;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rtv = true;
		// Only state 1 passes touches to the curl processor; in other states the event is reported
		// as consumed.
		if(mState == 1)
			rtv = mInputProcessorCurl.onTouchEvent(event);
		return rtv;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean rtv = true;
		if(mState == 1){
			// Scroll distances are truncated to whole pixels.
			rtv = mCurlView.onScroll((int)distanceX, (int)distanceY);
		}
		return rtv;
	}

	public void setImageButtonNull() {
		// Button images are cleared and set only for types 101 and 102 in state 1.
		if ((mBookType == 101 || mBookType == 102) && mState == 1) {
			categoryButton.setImageBitmap(null);
			bookmarksButton.setImageBitmap(null);
			mNoteListBtn.setImageBitmap(null);
			mReadSettingsBtn.setImageBitmap(null);
		}
	}

	private void setImageButtonBmp() {
		if ((mBookType == 101 || mBookType == 102) && mState == 1) {
			// Read modes other than 0 and 1 leave the current images untouched.
			if (mReadMode == 0) {
				bookmarksButton
						.setImageResource(R.drawable.go_bookmarks_button_new);
				mReadSettingsBtn
						.setImageResource(R.drawable.btn_read_settings_new);
				categoryButton
						.setImageResource(R.drawable.go_category_button_new);
			} else if (mReadMode == 1) {
				bookmarksButton
						.setImageResource(R.drawable.go_bookmarks_button_new_night);
				mReadSettingsBtn
						.setImageResource(R.drawable.btn_read_settings_new_night);
				categoryButton
						.setImageResource(R.drawable.go_category_button_new_night);
			}
		}
	}

	public void viewToolBar() {
		int type = View.VISIBLE;
		if (toolBarView) {
			toolBarView = false;
			type = View.INVISIBLE;
		} else {
			toolBarView = true;
		}

		viewTopToolBar(type);
		viewBottomToolBar(type);
	}

	public void viewTopToolBar(int type) {
		if (type == View.INVISIBLE) {
			// Skipped when already hidden, which avoids running the fade again.
			if (toolBarTop.getVisibility() != View.INVISIBLE) {
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(400);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Visibility is set only after the 400 ms fade ends so the bar stays drawn
						// while it fades out.
						toolBarTop.setVisibility(View.INVISIBLE);
					}
				});
				toolBarTop.startAnimation(anim);

			}
		} else {

			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Made visible at the start so the fade-in can be seen; unlike hiding, showing
					// always restarts the animation.
					toolBarTop.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			toolBarTop.startAnimation(anim);
		}
	}

	public void viewBottomToolBar(int type) {
		if (type == View.INVISIBLE) {
			if (toolBarBottom.getVisibility() != View.INVISIBLE) {
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(400);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						toolBarBottom.setVisibility(View.INVISIBLE);

					}
				});
				toolBarBottom.startAnimation(anim);
			}
		} else {

			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					toolBarBottom.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			toolBarBottom.startAnimation(anim);
		}
	}

	/*
	 * type:显示或者隐藏
	 */
	public void viewToolBars(int type, int nToolBar) {

		// Type 0 shows the bars and any other value hides them; nToolBar 0 means both bars, 1 top,
		// 2 bottom, and any other value only updates toolBarView.
		if (type == 0) {
			type = View.VISIBLE;
			toolBarView = true;
		} else {
			type = View.INVISIBLE;
			toolBarView = false;
		}

		if (nToolBar == 0) {
			viewTopToolBar(type);
			viewBottomToolBar(type);
		} else if (nToolBar == 1) {
			viewTopToolBar(type);
		} else if (nToolBar == 2) {
			viewBottomToolBar(type);
		}

	}

	private void bookFontZoomOut() {
		boolean zoomState = mBitmapProvider.getZoomFontState();
		// Zoom is applied only while getZoomFontState returns false.
		if (!zoomState) {
			mCurlView.zoomEpubOutput(-1);
		}
	}

	private void bookFontZoomIn() {
		boolean zoomState = mBitmapProvider.getZoomFontState();
		if (!zoomState) {
			mCurlView.zoomEpubOutput(1);
		}
	}

	/** 删除所用书签 */
	public void onDeleteAllBookmarks() {
		deleteAllBookmark();
	}

	public void onDeleteBookmark(int pageType, int pageNo) {
	}

	/** 跳转页面到书签 */
	public void onBookmarkSel(int pageType, int pageNo, String record) {
		BookPagesInfo bpi = null;
		// A read record is used only for types 101 and 102 and only when it is non-empty.
		if ((mBookType == 101 || mBookType == 102) && (record != null)
				&& (!record.equals(""))) {
			bpi = new BookPagesInfo();
			bpi.setRecord(record);
		}

		// States 0 and 2 go through mReaderViewEx, state 1 through mCurlView; any other state
		// ignores the request.
		if ((mState == 0) || (mState == 2)) {
			mReaderViewEx.setDisplayedViewIndex(pageType,pageNo,bpi);
		} else if (mState == 1) {
			mCurlView.gotoPage(pageType, pageNo, true, bpi,"bookmarkSel");
		}

	}

	/** 添加书签 */
	public void onAddBookmark(String title) {
		addBookmark(title,null);
	}

	/** 显示书签管理界面 */
	public void ShowBookmarks(View v) {

		// Without an ssId no bookmark window is shown.
		if (ssId != null) {
			// 生成一个popupwindow
			LayoutInflater mLayoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = mLayoutInflater.inflate(
					R.layout.popup_bookmarks_window, null);
			// 初始化bookmarkAdapter
			bookmarkAdapter = new BookmarkAdapterEx(this,
					R.layout.bookmark_listitem, Integer.valueOf(ssId),bookmarkMgr);
			bookmarkAdapter.setReadMode(mReadMode);

			BookmarkPopupWindow bw = new BookmarkPopupWindow(this, v, popupView);
			bw.setReaderViewActionListener(this);
			bw.changeBackground(mReadMode);
			bw.setReadMode(mReadMode);
			bw.setBookmarkAdapter(bookmarkAdapter);
			// 初始化各个View
			bw.initViews();
			bw.show();
		}
	}

	/** 打开书籍读取默认书签 */
	private void getDefaultBookmark() {
		// Order of precedence: an explicit page passed in, then page 1 of type 6 when there is no
		// ssId, then the stored default bookmark.
		if (mExtraPageType > 0 && mExtraPageNo > 0) {
			if ((mState == 0) || (mState == 2)) {				
				mReaderViewEx.setDisplayedViewIndex(mExtraPageType, mExtraPageNo);
			} else if (mState == 1) {
				BookPagesInfo pi = null;
				mCurlView.gotoPage(mExtraPageType, mExtraPageNo, true, pi,"defaultBookmark0");
			}
		} else if (ssId == null) {
			Log.d("goto-Page","default-bookmark: ssid or book mark is null");
			if ((mState == 0) || (mState == 2))
				mReaderViewEx.setDisplayedViewIndex(6,1);
			else if (mState == 1){
				BookPagesInfo pi = null;
				mCurlView.gotoPage(6,1, true, pi,"defaultBookmark1");
			}
			return;
		} else {
			Map<String, Object> map;
			if(mBookType == 101 || mBookType == 102){
				map =   mapDefaultBookmark;
			}else{
				map = bookmarkMgr.getDefaultBookmark(Integer
					.valueOf(ssId));
			}
			int pageNo = startPage;//图书页码相对值
			int pageType = 6;
			// An empty map keeps page type 6 at startPage and leaves openBookPI unchanged;
			// map.size() needs a map, so mapDefaultBookmark has to be set for types 101 and 102.
			if (map.size() > 0) {
				pageNo = (Integer) map.get("pageNo");
				pageType = (Integer) map.get("pageType");

				// 书签页码不在阅读范围内，取默认页码
				if(mBookType != 101 && mBookType != 102){
					// For non-EPUB books a type 6 page outside startPage..mTotalPage falls back to
					// startPage, e.g. startPage 4, mTotalPage 200 and a stored page 250 open at
					// page 4.
					if (pageType == 6) {
						if (pageNo < startPage || pageNo > mTotalPage)
							pageNo = startPage;
					}
				}
				openBookPI.pageType = pageType;
				openBookPI.pageNo = pageNo;
			}
			if ((mState == 0) || (mState == 2)) {
				if((mBookType == 101 || mBookType == 102) && mTotalPage > 0 && pageNo > mTotalPage)
					pageNo = mTotalPage;
				// Page types outside 1..9 fall back to 6.
				if (pageType <= 0
						|| pageType > 9)
					pageType = 6;
				BookPagesInfo pi = null;
				if(mBookType == 101 || mBookType == 102){
					String readRecord = (String) map.get("readRecord");
					// An EPUB bookmark without a read record cannot be placed, so reading restarts
					// at page 1.
					if ((readRecord == null) || (readRecord.equals(""))) {
						pageNo = 1;
					} else {
						pi = new BookPagesInfo();						
						pi.setRecord(readRecord);
					}
				}
				mReaderViewEx.setDisplayedViewIndex(pageType,pageNo,pi);
			} else if(mState == 1){
				BookPagesInfo pi = null;
				if(mBookType == 101 || mBookType == 102){
					String readRecord = (String) map.get("readRecord");
					if ((readRecord == null) || (readRecord.equals(""))) {
						pageNo = 1;
					} else {
						pi = new BookPagesInfo();						
						pi.setRecord(readRecord);
					}
				}
				mCurlView.gotoPage(pageType,pageNo, true, pi,"defaultBookmark2");
			} 
		}
	}

	public void addBookmark(String itemText,String realPos) {
		// 书签名称为空取当前页内容，为空保存失败
		PageInfo pi = null;
		PageWordInfo pwi = null;
		if ((mState == 0) || (mState == 2)) {
			pi = mReaderViewEx.getCurPageInfo();
			pwi = mReaderViewEx.getCurPageWordInfo();
		} else if (mState == 1 && mBitmapProvider != null) {
			pi = mBitmapProvider.getCurPageInfo();
			pwi = mBitmapProvider.getCurrentPageInfo(false);
		}
		String sRecord = "";
		// With no title given, the title comes from pwi.subString(30) and the first-word record is
		// saved; a caller-supplied title keeps the record empty.
		if (itemText == null || "".equals(itemText)){
			String sTitle = "";
			if (pwi != null){
				sTitle = pwi.subString(30);
				sRecord = pwi.getFirstWordRecord();
			}
			// When the page yields no text the empty title is passed on as given.
			if (!sTitle.equals(""))
				itemText = sTitle;
		}
		long rtv = bookmarkMgr.insertNewBookmark(Integer.valueOf(ssId),
						itemText, pi.pageType, pi.pageNo,sRecord,realPos);
		if (rtv == -2)// 判断新添加的书签是否与原来的书签重复
			Toast.makeText(this, R.string.bookmark_exist,Toast.LENGTH_SHORT)
					.show();
		else {

			bookmarkAdapter.refresh();
		}
	}

	private void deleteAllBookmark() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.bookmark_alert_clear)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {
								// Bookmarks are removed only after the user confirms; the negative
								// button does nothing.
								bookmarkMgr.deleteAllUserBookmark(Integer.valueOf(ssId));
								bookmarkAdapter.refresh();
							}

						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {

							}
						}).show();
	}

	/** 跳转到目录项对应的页面 */
	public void onCategoryChange(int pageType, int pageNo) {

		int iPage = pageNo;
		if (mBookType == 101 || mBookType == 102) {
			// For EPUB books pageNo is a catalog entry passed to gotoCatalog; only a result of 0
			// swaps in the resulting page, otherwise the raw value is range-checked.
			int gotoCat = bmManager.gotoCatalog(pageNo);
			if (gotoCat == 0) {
				iPage =  bmManager.getCurrentPageNum();

			} else {
				Log.e("jump2Catelog", "get Catalog Page Error. state is "
						+ gotoCat);
			}
		}
		// Targets outside 1..mTotalPage are only logged and no jump happens.
		if ((iPage > 0)	&& (iPage <= mTotalPage)) {
			if(mState == 1){
				BookPagesInfo pi = null;
				mCurlView.gotoPage(pageType, iPage, false, pi,"categoryChange");
			} else if((mState == 0) || (mState == 2)){
				mReaderViewEx.setDisplayedViewIndex(pageType, iPage);
			}
		}else {
			Log.e("jump2Catelog", "catalog Page " + iPage
					+ " is overflow (1~" + mTotalPage + ")");
		}
	}

	private void ShowCatalog(View v) {

		// 生成一个popupwindow
		LayoutInflater mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(R.layout.popup_cacatalog_window, null);
		
		// Old lists are cleared before refilling so entries from an earlier opening are not shown
		// twice.
		if(muluAdapter != null)
			muluAdapter.clear();
		if(mPdfOutlinesCount != null)
			mPdfOutlinesCount.clear();
		if(mPdfOutlines != null)
			mPdfOutlines.clear();
		try {
			if (mBookType == 101 || mBookType ==102) {
				GetCatalogEpub();
			}
			else {
				GetCatalog();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		}
		muluAdapter = new MuluAdapter(this,
				R.layout.catalog_listitem, mPdfOutlinesCount, mPdfOutlines);
		
		muluAdapter.setReadMode(mReadMode);
		int curPageType,curPageNo;
		if(mState == 1){
			curPageType = mBitmapProvider.getCurPageInfo().pageType;
			curPageNo = mBitmapProvider.getCurPageInfo().pageNo;
		} else{
			PageInfo pi = mReaderViewEx.getCurPageInfo();
			curPageType = pi.pageType;
			curPageNo = pi.pageNo;
		}
		if (mBookType == 101 || mBookType == 102){
			// EPUB positions are turned into a chapter index so the catalog marks the chapter;
			// with no matching chapter the page number is used.
			bookCatelog catelog = bmManager.getChapterInfoByPageNumber(curPageNo);
			if(catelog != null)
				curPageNo = catelog.index;
		}		
		CategoryPopupWindow cw = new CategoryPopupWindow(this, v, popupView);
		muluAdapter.setCurPage(curPageType, curPageNo);	
		cw.setReaderViewActionListener(this);
		cw.changeBackground(mReadMode);
		cw.setReadMode(mReadMode);
		cw.setMuluAdapter(muluAdapter);
		cw.initViews();
		cw.show();
	}	
		
}
