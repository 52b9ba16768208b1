package com.elnoren.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.core.HttpAsyncClient;
import com.elnoren.core.util.StringUtil;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.bookCert;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.StringParser;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.DownloadData;
import com.elnoren.util.Md5Util;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.certHandler;
import com.elnoren.util.metaDataHandler;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import roboguice.activity.RoboActivity;

public class ReaderEx4Phone<MainActivity> extends RoboActivity
		implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener, ScreenProvider {

	private ReaderViewEx mReaderViewEx;
	private CurlView mCurlView;
	private GridInputProcessorCurl mInputProcessorCurl;
	private BitmapProvider mBitmapProvider;
	private ImageButton bookmarksButton;
	private ImageButton mReadSettingsBtn;
	private ImageButton categoryButton;
	private LinearLayout toolBarTop;
	private LinearLayout toolBarBottom;
	//书签管理
	private BookmarkMgrEx bookmarkMgr;
	private BookmarkAdapterEx bookmarkAdapter;
	private BitmapManager bmManager;

	private int mReadType;
	private int mBookType;
	private File catFile;
	private PdgInfo pdgInfo;
	private File infoRuleFile;
	private pdzParser pdfparser;
	private PdgParserEx parser;
	private MuPDFCore mupdfCore;
	private PathResponse resData;
	private HashMap<Integer, Integer> pageInfo;
	public bookCert certData;
	private int startPage;
	private int mTotalPage;

	public Book metaData;

	private int bookFromType;
	private String workSpace;
	private String ssId;
	@Inject
	@Named("uniqueId")
	private String uniqueId;
	@Inject
	@Named("homeFolder")
	private File homeFolder;

	private NoteXmlParserEpub mEpubNoteXmlParser;
	private String nowUserNotePath;
	private String openBookNoteMd5;

	private int mState;
	private String mBookPath;
	private int mAlpha;
	private boolean isMyNote = false;
	// 阅读器关闭模式
	private int mScreenCloseMode;
	private int mReadMode;
	private ReadCatalogPopupWindow readCatalogPopupWindow;

	private boolean toolBarView;

	private final BookLoadStateHandler bookLoadStateHandler;

	private void initEpubNoteXmlParser() {
		String userDir = UsersUtil.getCurUserRootDir();
		String noteDirPath = (userDir + File.separator + "note");
		File noteDir = new File(noteDirPath);
		if (!noteDir.exists()) {
			noteDir.mkdirs();
		}

		// A parser that is already loaded is reused, so notes are read only once per book.
		if (mEpubNoteXmlParser == null || !mEpubNoteXmlParser.isLoaded()) {
			String temSSid;
			if (ssId == null) {
				// Books without an ssId use the MD5 of their path as the note id.
				temSSid = Md5Util.strToMd5(mBookPath);
			} else {
				temSSid = ssId;
			}
			mEpubNoteXmlParser = new NoteXmlParserEpub(temSSid);
			mEpubNoteXmlParser.setHomeFolder(homeFolder);
			mEpubNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			// In curl mode (1) the parser goes to the bitmap provider, and in other modes to the
			// reader view. In curl mode with no provider, neither receives it.
			if (mBitmapProvider != null && mState == 1)
				mBitmapProvider.setmEpubNoteXmlParser(mEpubNoteXmlParser);
			else if (mState != 1) {
				mReaderViewEx.setmEpubNoteXmlParser(mEpubNoteXmlParser);
			}
			// 笔记文件：<note dir>/<ssid>.ann
			nowUserNotePath = noteDirPath + File.separator + temSSid + ".ann";
			isMyNote = true;

			mEpubNoteXmlParser.loadDom(nowUserNotePath);
			bmManager.setCurBookNotes(mEpubNoteXmlParser.getAllNotes());

			// The MD5 of the note file is taken only once, and never for the public directory or
			// an unregistered user.
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String userName = UsersUtil.getCurUserName();
				if (!userDir.endsWith("/public") && !userName.equalsIgnoreCase("unRegister")) {
					openBookNoteMd5 = getFileMd5(noteDirPath + File.separator + temSSid + ".ann");
				}
			}
		}
	}

	/**
	 * Fetches the catalog XML on a background thread; any exception ends the attempt without
	 * notice. An existing non-empty file counts as already downloaded, while an empty one is
	 * fetched again.
	 */
	private void downloadCat() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					File bookFolder = new File(homeFolder, ssId);
					if (!bookFolder.exists()) {
						bookFolder.mkdirs();
					}
					//本地目录
					String catFilePath = ssId + "_cat.xml";
					// A workspace, when set, takes precedence over the per-book folder under
					// homeFolder.
					if (workSpace != null && workSpace.length() > 0) {
						catFile = new File(workSpace, catFilePath);
					} else {
						catFile = new File(bookFolder, catFilePath);
					}

					if (!catFile.exists()) {
						try {
							catFile.createNewFile();
							// For type 100 the catalog is first built locally by MuPDF from the
							// open document.
							if (mBookType == 100) {
								if (mupdfCore.creatCatxml(catFile.getAbsolutePath())) {
									mupdfCore.addCatxml(catFile.getAbsolutePath());
								}
							}
						} catch (IOException e) {
							return;
						}
					} else {
						if (catFile.length() > 0) {  //目录已下载
							return;
						}
					}

					DownloadData dlCat = new DownloadData();
					HttpAsyncClient client = checksClient();
					String url = DownloadData.getCatUrl(ssId);
					dlCat.download(client, url, catFile);
				} catch (Exception ex) {

				}
			}

		};

		thread.start();// 启动线程
	}

	/**
	 * Runs on a background thread and sends message 113 once InfoRule.dat is usable, either
	 * already on disk with content or just downloaded synchronously.
	 */
	private void downloadInfoRuleDat() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					File onlineCacheFolder = new File(homeFolder, "online_cache");
					if (!onlineCacheFolder.exists()) {
						onlineCacheFolder.mkdirs();
					}

					String ssid = resData.getSSId();
					File bookFolder = new File(onlineCacheFolder, ssid);
					if (!bookFolder.exists()) {
						bookFolder.mkdirs();
					}
					//本地目录
					String datFilePath = "InfoRule.dat";
					infoRuleFile = new File(bookFolder, datFilePath);
					// The manager gets the file reference before the download, so it may see a
					// file that is still empty.
					bmManager.setInfoRule(infoRuleFile);
					if (!infoRuleFile.exists()) {
						try {
							infoRuleFile.createNewFile();
						} catch (IOException e) {
							return;
						}
					} else {
						if (infoRuleFile.length() > 0) {  //infoRule.dat 已下载
							bookLoadStateHandler.sendEmptyMessage(113);
							return;
						}
					}

					DownloadData dl = new DownloadData();
					HttpAsyncClient client = checksClient();
					// Keeps the book URL up to and including its last slash, so ".../dir/book.pdz"
					// gives ".../dir/InfoRule.dat". Without a slash the prefix is empty.
					String url = resData.getBookUrl().substring(0, resData.getBookUrl().lastIndexOf("/") + 1);
					String infoRuleUrl = String.format("%s%s", url, "InfoRule.dat");
					dl.downloadSync(client, infoRuleUrl, infoRuleFile);
					bookLoadStateHandler.sendEmptyMessage(113);
				} catch (Exception ex) {

				}
			}

		};

		thread.start();// 启动线程
	}

	/**
	 * Returns the certificate XML, or null when the parser returns nothing or an empty string. The
	 * first request uses user id "0".
	 */
	private String getBookCert(String bookPath) {
		String certXml = null;
		int[] outId = {0};
		int[] outB = {0};
		if (mBookType == 1 || mBookType == 5) {
			certXml = parser.getCert(bookPath, "0", uniqueId);
		} else if (mBookType == 2) {
			certXml = pdfparser.getCert(bookPath, "0", uniqueId);
			// For pdz books, StartPdf is called after every certificate request.
			pdfparser.StartPdf(bookPath, "", "", outId, outB, "");
		}
		if (certXml != null && certXml.length() > 0) {
			int index = certXml.indexOf("ver=");
			// Only certificates that begin with "ver=" are inspected for an encryption type.
			if (index == 0) {
				StringParser sp = new StringParser();
				sp.parser(certXml);
				String userName = sp.getParameter("un");
				String encType = sp.getParameter("type");

				int nEncType = -1;
				if (encType != null)
					nEncType = Integer.parseInt(encType);
				// 按用户名加密的书籍
				if (nEncType == 3) {
					// Type 3 books are bound to a user. With no local id for that user name, the
					// login screen opens and this activity finishes. Otherwise the certificate is
					// requested again with the user id, but only for types 1 and 2.
					String userId = UsersUtil.getUserId(userName, uniqueId);
					if (userId == null) {
						Intent it = new Intent();
						it.setClass(this, Login.class);
						it.putExtra("loginType", 1);
						it.putExtra("userName", userName);
						it.putExtra("fromType", bookFromType);
						// Throws if ssId is not numeric.
						it.putExtra("ssid", Integer.parseInt(ssId));
						startActivity(it);
						finish();
					} else {
						if (mBookType == 1) {
							certXml = parser.getCert(bookPath, userId, uniqueId);
						} else if (mBookType == 2) {
							certXml = pdfparser.getCert(bookPath, userId, uniqueId);
							pdfparser.StartPdf(bookPath, "", "", outId, outB, "");
						}
					}
				}
			}
		} else {
			certXml = null;
		}
		return certXml;
	}

	//获取并检测book的证书
	private boolean checkBookCert(String bookPath) {
		boolean result = false;
		String certXml = getBookCert(bookPath);
		if (certXml != null) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// 不解析外部实体
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				certHandler handler = new certHandler();
				xr.setContentHandler(handler);

				xr.parse(new InputSource(new ByteArrayInputStream(certXml.getBytes())));
				certData = new bookCert();
				certData = handler.getBookCert();
			} catch (Exception e) {
				return result;
			}
			if (certData != null) {
				if (!StringUtil.isEmpty(certData.getBookKey())) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Only types 1 and 2 carry embedded metadata; every other type gives false.
	 */
	private boolean getMetaData() {
		String metaDataXml = null;
		if (mBookType == 1) {
			metaDataXml = parser.getMetaData();
		} else if (mBookType == 2) {
			metaDataXml = pdfparser.getMetaData();
		} else {
			return false;
		}
		return parseMetaData(metaDataXml);
	}

	private boolean getMetaData(String bookPath) {

		String metaDataXml = parser.getMetaDataEx(bookPath);
		if (metaDataXml != null && metaDataXml.length() >= 4) {
			return parseMetaData(metaDataXml);
		} else {
			return false;
		}
	}

	/**
	 * Strings shorter than 4 characters are rejected without parsing. Success also requires
	 * certData to be set, so checkBookCert must run first.
	 */
	private boolean parseMetaData(String metaDataXml) {
		boolean result = false;
		if (metaDataXml != null && metaDataXml.length() >= 4) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// 不解析外部实体
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				metaDataHandler handler = new metaDataHandler();
				xr.setContentHandler(handler);

				xr.parse(new InputSource(new ByteArrayInputStream(metaDataXml.getBytes())));
				metaData = new Book();
				metaData = handler.getBookMetaData();
			} catch (Exception e) {
				return result;
			}
			if (certData != null) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Fills pageInfo from index 1 of the parser's array; index 0 is never stored. Key 6 holds the
	 * total page count, which types 101/102 write and type 51 reads back. Always returns true.
	 */
	private boolean getPageInfo() {
		if (mReadType == 0) {
			if (mBookType == 101 || mBookType == 102) {
				// Assumes pageInfo has already been created; types 50 replace the map instead.
				pageInfo.put(6, mTotalPage);
			} else if (mBookType == 50) {
				pageInfo = pdgInfo.pageInfo;
			} else if (mBookType == 51) {
				if (infoRuleFile.exists()) {
					int[] pageInfoEx = pdfparser.getPdgPageInfo(infoRuleFile.getAbsolutePath());
					int size = pageInfoEx.length;
					for (int i = 1; i < size; i++) {
						pageInfo.put(i, pageInfoEx[i]);
					}
					mTotalPage = pageInfo.get(6);
					return true;
				}
			} else if (mBookType == 1) {
				int[] pageInfoEx = parser.getPageInfo();
				if (pageInfoEx != null) {
					// Element 0 is one-based, so a value of 1 gives startPage 0.
					startPage = pageInfoEx[0] - 1;
					int size = pageInfoEx.length;
					for (int i = 1; i < size; i++) {
						pageInfo.put(i, pageInfoEx[i]);
					}
				}
			} else if (mBookType == 2) {
				int[] pageInfoEx = pdfparser.getPageInfo();
				if (pageInfoEx != null) {
					int size = pageInfoEx.length;
					for (int i = 1; i < size; i++) {
						pageInfo.put(i, pageInfoEx[i]);
					}
				}
			}
		} else if (mBookType == 50) {
			pageInfo = resData.pageInfo;
		}
		return true;
	}

	/**
	 * In curl mode touches go to the curl input processor. Other modes consume the event here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rtv = true;
		if (mState == 1)
			rtv = mInputProcessorCurl.onTouchEvent(event);
		return rtv;
	}

	private void setImageButtonBmp() {
		if ((mBookType == 101 || mBookType == 102)
				&& mState == 1) {
			//夜间模式
			if (mReadMode == 0) {
				bookmarksButton.setImageResource(R.drawable.go_bookmarks_button_new);
				mReadSettingsBtn.setImageResource(R.drawable.btn_read_settings_new);
				categoryButton.setImageResource(R.drawable.go_category_button_new);
			} else if (mReadMode == 1) {
				bookmarksButton.setImageResource(R.drawable.go_bookmarks_button_new_night);
				mReadSettingsBtn.setImageResource(R.drawable.btn_read_settings_new_night);
				categoryButton.setImageResource(R.drawable.go_category_button_new_night);
			}
		}
	}

	private void viewToolBar() {
		int visibility;
		if (toolBarView) {
			toolBarView = false;
			visibility = View.INVISIBLE;
		} else {
			toolBarView = true;
			visibility = View.VISIBLE;
		}
		viewTopToolBar(visibility);
		viewBottomToolBar(visibility);
	}

	/**
	 * showFrom is a fraction of the view's own height: -1 slides the top bar from above, and 1
	 * slides the bottom bar from below.
	 */
	private void showView(final View view, boolean isShow, int showFrom) {
		int fromYValue = showFrom;
		if (isShow) {
			// Calls that would not change visibility are ignored, so repeated toggles do not
			// restart the animation.
			if (view.getVisibility() != View.VISIBLE) {
				Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromYValue,
						Animation.RELATIVE_TO_SELF, 0f);
				anim.setDuration(400);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// The view becomes visible at the start so it is drawn while sliding in.
						view.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
				view.startAnimation(anim);
			}
		} else {
			if (view.getVisibility() == View.VISIBLE) {
				Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, fromYValue);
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
						// The view becomes invisible only at the end so the slide-out stays
						// visible.
						view.setVisibility(View.INVISIBLE);
					}
				});
				view.startAnimation(anim);
			}
		}

	}

	private void viewTopToolBar(int visibility) {
		boolean isShow = visibility == View.VISIBLE ? true : false;
		int showFrom = -1;
		showView(toolBarTop, isShow, showFrom);
	}

	private void viewBottomToolBar(int visibility) {
		boolean isShow = visibility == View.VISIBLE ? true : false;
		int showFrom = 1;
		showView(toolBarBottom, isShow, showFrom);
	}

	/**
	 * The flag is updated for any type, but only types 0 to 2 animate a bar.
	 */
	private void viewToolBars(int visible, int type) {
		int visibility;
		if (visible == View.VISIBLE) {
			toolBarView = true;
			visibility = View.VISIBLE;
		} else {
			toolBarView = false;
			visibility = View.INVISIBLE;
		}
		// type: 0 两个工具栏, 1 顶部工具栏, 2 底部工具栏
		if (type == 0) {
			viewTopToolBar(visibility);
			viewBottomToolBar(visibility);
		} else if (type == 1) {
			viewTopToolBar(visibility);
		} else if (type == 2) {
			viewBottomToolBar(visibility);
		}
	}

	private void showLightnessPopupWindow() {
		LightnessPopupWindow popup = new LightnessPopupWindow(this,
				R.layout.read_lightness_setting);
		popup.setReaderViewActionListener(this);
		// A transparent background lets outside touches dismiss the popup.
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		popup.setLightness(mAlpha);
		popup.setNightMode(mReadMode == 1);
		popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	private void showReadProgressPopupWindow() {
		ReadProgressPopupWindow popup = new ReadProgressPopupWindow(this,
				R.layout.read_progress);
		popup.setReaderViewActionListener(this);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		popup.setTotalPage(mTotalPage);
		int currentPageNum;
		// The current page comes from the bitmap provider in curl mode (1) and from the reader
		// view in other modes.
		if (mState == 1)
			currentPageNum = mBitmapProvider.getCurrentPageNo();
		else
			currentPageNum = mReaderViewEx.getCurrentPageNo();
		popup.setCurrentPage(currentPageNum);
		popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	private void showReadPdfSettingPopupWindow() {
		ReadPdgSettingPopupWindow popup = new ReadPdgSettingPopupWindow(this,
				R.layout.read_pdg_setting);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		popup.setPageTurningMode(mState);
		popup.setScreenCloseMode(mScreenCloseMode);
		popup.setReaderViewActionListener(this);
		popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	private void bookFontZoomOut() {
		// The font size does not change while a zoom is in progress. -1 shrinks the text and 1
		// enlarges it.
		boolean zoomState = mBitmapProvider.getZoomFontState();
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

	@Override
	public void onDeleteAllBookmarks() {
		deleteAllBookmark();
	}

	@Override
	public void onDeleteBookmark(int pageType, int pageNo) {
		setBookmarkBtnImage(hasBookmark(pageType, pageNo));
	}

	@Override
	public void onBookmarkSel(int pageType, int pageNo, String record) {
		BookPagesInfo bpi = null;
		StatWrapper.onUseBookMark(this);
		// The text-position record is used only for types 101/102 and only when it is non-empty.
		// Otherwise the jump is by page alone.
		if ((mBookType == 101 || mBookType == 102)
				&& (record != null && !record.equals(""))) {
			bpi = new BookPagesInfo();
			bpi.setRecord(record);
		}
		if (mState == 0 || mState == 2) {
			mReaderViewEx.setDisplayedViewIndex(pageType, pageNo, bpi);
		} else if (mState == 1) {
			mCurlView.gotoPage(pageType, pageNo, true, bpi, "bookmarkSel");// 设置跳转书签
		}
		// 从目录跳转书签后隐藏目录
		if (readCatalogPopupWindow != null && readCatalogPopupWindow.isShowing()) {
			readCatalogPopupWindow.dismiss();
		}
	}

	@Override
	public void onAddBookmark(String title) {
		addBookmark(title, null);
	}

	/**
	 * Does nothing when ssId is null. A non-numeric ssId throws in Integer.valueOf.
	 */
	private void ShowBookmarks(View v) {
		if (ssId != null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = mLayoutInflater.inflate(R.layout.popup_bookmarks_window, null);
			bookmarkAdapter = new BookmarkAdapterEx(this, R.layout.bookmark_listitem,
					Integer.valueOf(ssId), bookmarkMgr);
			bookmarkAdapter.setReadMode(mReadMode);
			BookmarkPopupWindow bw = new BookmarkPopupWindow(this, v, popupView);
			bw.setReaderViewActionListener(this);
			bw.changeBackground(mReadMode);
			bw.setReadMode(mReadMode);
			bw.setBookmarkAdapter(bookmarkAdapter);
			bw.initViews();
			bw.show();
		}

	}

	private View getPdfBookmarksView() {
		// With no ssId, bookmarks are kept under id 0.
		int ssid = ssId == null ? 0 : Integer.valueOf(ssId);
		bookmarkAdapter = new BookmarkAdapterEx(this,
				R.layout.pdg_bookmark_list_item, ssid, bookmarkMgr);
		// The list always uses the day palette here, whatever the current read mode.
		bookmarkAdapter.setReadMode(0);
		bookmarkAdapter.setNormalModeTextColor(getResources().getColor(
				R.color.read_pdg_catalog_text_normal));
		PdgBookmarkManager pdfBookmarkPopupWindow = new PdgBookmarkManager(this,
				R.layout.pdg_bookmark_list_popup, bookmarkAdapter);
		pdfBookmarkPopupWindow.setReaderViewActionListener(this);
		return pdfBookmarkPopupWindow.getRootView();
	}
}
