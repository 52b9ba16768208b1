package com.elnoren.widget;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.CloudService;
import com.elnoren.CloudServiceEx;
import com.elnoren.core.util.DisplayUtil;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.document.bookCert;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.Security;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.UsersDbHelper;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

import roboguice.activity.RoboActivity;

public class ReaderEx<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener, ReaderViewActionListener, ScreenProvider {

	@Inject
    private BookmarkMgrEx bookmarkMgr;

	private SeekBar seekBar;
	
	/** 夜间模式 */
	private SeekBar seekBarNight;
	private TextView textBookName;
	private SeekBar seekBarEp;

	private NoteDrawView mNoteViewEp;

	private EpubParser epubParser;

	private TextView readPageTip;

	private EpubContentMarginParam myEpubContentMarginParam;

	// 屏幕英寸的标记
	private int mScreenIches;

	private ImageButton categoryButton;

	protected ReaderViewEx mReaderViewEx;
	private CurlView mCurlView;
	private GridInputProcessorCurl mInputProcessorCurl;

	protected BitmapProvider mBitmapProvider;
	private BitmapManager bmManager;
	private int mReadType;
	private int mBookType;
	private PdgParserEx parser;
	private pdzParser pdfparser;
	private PathResponse resData;
	protected String ssId;
	public bookCert certData;
	private boolean mStopPreWait;

	protected int mState;
	protected String mFontRootDir;
	protected String mFontName;
	protected String mFontNameEng;
	protected String mFontFilePath;
	protected String mFontFilePathEng;
	private int mFontSize;

	protected int mTotalPage;
	protected boolean mStop;

	private Map<String, Object> mapDefaultBookmark;

	private HashMap<Integer, Integer> pageInfo;
	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;

	private File homeFolder;
	private int startPage;
	private NoteContainer mNoteContainer;
	private NoteListPopupWindow mNoteListPopupWindow;

	private int share_note;
	private String queryUserName;
	private boolean isShowGotopageItem;

	public final Handler handler;

	private void fromPic(Bundle bundle) {
		mReadType = 2;

		String bookName = bundle.getString("title");
		resData = (PathResponse) bundle.getSerializable("resdata");
		startPage = bundle.getInt("startPage", 1);
		ssId = resData.getSSId();
		mNoteContainer.mSsid = ssId;
		// This is the number of the last page, not a page count. With startPage 5 and 10 pages it
		// gives 14.
		mTotalPage = startPage + resData.getPages() - 1;

		textBookName.setText(bookName);

		bmManager.setCount(mTotalPage);
		bmManager.setStartPage(startPage);
		bmManager.setPathResponse(resData);
		bmManager.setParser(parser);
		bmManager.setPdfParser(pdfparser);
		String userName = "sample_user";

		bmManager.setUserName(userName);
		// The bitmap provider is only used in mode 1.
		if (mState == 1) {
			mBitmapProvider.setReadType(mReadType);
			mBitmapProvider.setBookType(mBookType);
		}
		bmManager.setReadType(mReadType);
		bmManager.setBookType(mBookType);
		bmManager.setHomeFolder(homeFolder);
	}

	private void getPdzxInfo(Book book) {

		// 先转为 epub 再打开
		String bookPath = book.getBookPath();
		mBookType = parser.getBookType(bookPath);
		// If the certificate check fails, the activity closes and nothing is converted.
		if (!checkBookCert(bookPath)) {
			Toast.makeText(this, getString(R.string.open_book_error), 0).show();
			finish();
		} else {
			String bookkey = certData.getBookKey();

			// 指定一个转为 epub 后的 路径

			String epubPath = ConstantModule.homeFolder.toString() + "/pdzx_temp.epub";
			// Every converted book uses the same temp path, so any earlier output is removed
			// before the new one is written.
			File f = new File(epubPath);
			if (f.exists()) {
				f.delete();
			}
			parser.getOutputFile(bookPath, epubPath, bookkey);

			// The book now points at the converted epub, so later reads use that file and not the
			// source.
			book.setBookPath(epubPath);
			readEpubBook(book, epubPath);
		}
	}

	// 从 epub 书的默认书签中获取字号和字体信息
	private void getEpubDefaultBookmark() {

		// When ssId is null, no lookup is made and the map keeps its earlier value.
		if (ssId != null) {
			// 1. 获取默认书签
			mapDefaultBookmark = bookmarkMgr.getDefaultBookmark(Integer
					.valueOf(ssId));
		}

		if (mapDefaultBookmark != null) {
			String fontFileName = "";
			// An empty map means there is no default bookmark, so the global default font is tried
			// instead. Only that name gets the font root directory prefixed. A bookmark's font
			// name is used as it is stored.
			if (mapDefaultBookmark.size() > 0) {

				// 取字体大小
				int fontSize = (Integer) mapDefaultBookmark.get("fontSize");
				// A size of 0 or less keeps the current font size.
				if (fontSize > 0) {
					mFontSize = fontSize;
					epubParser.setFontSize(mFontSize);
				}

				// 取字体名
				fontFileName = (String) mapDefaultBookmark.get("fontName");
			} else { // 没有默认书签，看看有没有字体样式
				Map<String, Object> mapFont = bookmarkMgr
						.getDefaultFontName();
				if (mapFont.size() > 0) {
					fontFileName = mFontRootDir
							+ (String) mapFont.get("name");
				}
			}

			if (fontFileName != "") {
				fileExists(fontFileName);
			}
		}
	}

	private void readEpubBook(Book book, String bookPath) {
		mReadType = 0;
		// Any book type other than 1, 4 or 13 stays at 101.
		mBookType = 101;

		// 统计点
		switch (book.bookType) {
			case 1:
				StatWrapper.onReadEpub(this);
				mBookType = 101;
				break;
			case 4:
			case 13:
				StatWrapper.onReadTxt(this);
				mBookType = 102;
				break;
		}

		if (textBookName != null) {
			// In view modes 0, 1 and 2 the title text is cleared and not shown.
			if (mState == 1
					|| mState == 0
					|| mState == 2) {
				textBookName.setText("");
			} else {
				textBookName.setText(book.getTitle());
			}

			bmManager.setBookName(book.getTitle());
		}

		openEpub(bookPath);
	}

	/**
	 * Subclasses can add extras here. The default returns the intent unchanged.
	 */
	protected Intent addExtraInfo(Intent i) {
		return i;
	}

	private void onlineReadBook() {
		mReadType = 1;

		Bundle bundle = this.getIntent().getExtras();
		resData = (PathResponse) bundle
				.getSerializable("resdata");
		String ssoiac = bundle.getString("ssoiac");
		ssId = resData.getSSId();
		mNoteContainer.mSsid = ssId;
		startPage = resData.getStartPage();
		mTotalPage = resData.getPages();

		if (textBookName != null) {
			// 获得传递过来的书名并显示
			textBookName.setText(resData.getBookName());
			bmManager.setBookName(resData.getBookName());
		}

		// 得到图书类型
		if ("book/pdfpdg"
				.equalsIgnoreCase(resData.getMediaType())) {
			mBookType = 51;
			downloadInfoRuleDat();
		} else {
			mBookType = 50;
		}

		bmManager.setCount(mTotalPage);
		bmManager.setPathResponse(resData);
		bmManager.setParser(parser);
		bmManager.setPdfParser(pdfparser);
		bmManager.setSsoiac(ssoiac);
		String userName = "sample_user";

		bmManager.setUserName(userName);
		if (mState == 1) {
			mBitmapProvider.setReadType(mReadType);
			mBitmapProvider.setBookType(mBookType);
		}
		bmManager.setReadType(mReadType);
		bmManager.setBookType(mBookType);
		bmManager.setHomeFolder(homeFolder);

	}

	private void openEpub(String bookPath) {
		// 打开epub书,总页数在页面加载后才能获取
		bmManager.setFilePath(bookPath);

		// 获取默认书签中的字号和字体
		getEpubDefaultBookmark();

		if (mState == 1) {
			mBitmapProvider.setBookType(mBookType);
		}

		setEpubOutputSize();

		epubParser.setFontSize(mFontSize); // 设置默认字号
		epubParser.setFontTitle(mFontName); // 设置默认字体
		epubParser.setFontTitleEng(mFontNameEng); // 设置默认英文字体

		epubParser.setFontFilePath(mFontFilePath);
		epubParser.setFontFilePathEng(mFontFilePathEng);

		int lineSpace = DisplayUtil.dp2px(this, 12f);
		epubParser.setLineSpace(lineSpace);

		int wordSpace = DisplayUtil.dp2px(this, 1f);
		epubParser.setWordSpace(wordSpace);

		// The parser was given the font path above. From here the field holds the per-book cache
		// directory, ending in "/".
		mFontFilePathEng = homeFolder.getAbsolutePath() + "/" + ssId + "/";

		// 创建 epub 缓存目录
		if (checkAndCreateDirectory(mFontFilePathEng) == 0) {
			Log.d("PDGPARSER", "epub cachePath:"
					+ mFontFilePathEng);
			epubParser.setCurrentBookRecordPath(mFontFilePathEng);
		} else {
			Log.e("ReaderEx", "create epub cachePath error, path:"
					+ mFontFilePathEng);
		}

		// With mScreenIches at 0, only left and right are converted from dp. Top and bottom are
		// passed as they are in both branches.
		if (mScreenIches == 0) {
			// 采用 DP 单位
			int marginLeft = DisplayUtil.dp2px(this,
					myEpubContentMarginParam.left);
			int marginRight = DisplayUtil.dp2px(this,
					myEpubContentMarginParam.right);

			epubParser.setMargin(marginLeft, myEpubContentMarginParam.top,
					marginRight, myEpubContentMarginParam.bottom);
		} else {
			// 由于 已经在函数内转换
			epubParser.setMargin(myEpubContentMarginParam.left,
					myEpubContentMarginParam.top, myEpubContentMarginParam.right,
					myEpubContentMarginParam.bottom);
		}

		if (mState == 0
				|| mState == 2) {
			// This total is only provisional, because layout continues in the background.
			// loadTotalPageThread replaces it once the parser finishes.
			mTotalPage = epubParser.openBookNew(bookPath);

			loadTotalPageThread();

			readPageTip.setVisibility(View.GONE);
			mNoteViewEp.setMarginLeft(0);
			mNoteViewEp.setMarginTop(0);
			mReaderViewEx.setmNoteView(mNoteViewEp);
		} else if (mState == 1) {
			mInputProcessorCurl.setBookType(this, mBookType);

			mBitmapProvider.setReadType(mReadType);
			mBitmapProvider.setBookType(mBookType);

			mNoteViewEp.setMarginLeft(mBitmapProvider.getMarginRight());
			mNoteViewEp.setMarginTop(mBitmapProvider.getMarginTop());

			mBitmapProvider.setDrawCurrentPageStates(false);
			mBitmapProvider.setSendDrawMessageStates(false);

			mTotalPage = epubParser.openBookNew(bookPath);
			loadTotalPageThread();
			readPageTip.setVisibility(View.GONE);
			seekBarEp.setVisibility(View.GONE);
		}
		// 设置总页数
		bmManager.setCount(mTotalPage);
		bmManager.setReadType(mReadType);
		bmManager.setBookType(mBookType);
		bmManager.setHomeFolder(homeFolder);

		if (mState == 0
				|| mState == 2) {
			// Modes 0 and 2 ask for a draw at once. Mode 1 leaves that to the loader thread when
			// status reaches 2 or the total arrives.
			handler.sendEmptyMessage(101);
		}

		if (mReaderViewEx != null) {
			// 默认"日间模式",颜色为灰色
			mReaderViewEx.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
		}
		if (mCurlView != null) {
			mCurlView.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
		}

	}

	public void loadTotalPageThread() {
		// This clears the stop flag so that a new loader can run. Setting it again ends the loop.
		mStopPreWait = false;
		// Navigation stays disabled in modes 0 and 2 until the page total is known.
		if (mState == 0
				|| mState == 2) {
			categoryButton.setEnabled(false);
			seekBar.setEnabled(false);
			seekBarNight.setEnabled(false);
			// 页码显示
			readPageTip.setVisibility(View.INVISIBLE);
			isShowGotopageItem = false;
		}

		Thread loadThread = new Thread() {
			@Override
			public void run() {
				int totalPage, status;
				boolean sendMessage = false;
				int count = 0;
				// The loop body waits while status is neither 3 nor negative. Once it reaches a
				// final status it handles that status once and returns. Falling out of the loop
				// means mStop or mStopPreWait was set.
				while (mStop != true && !mStopPreWait) {
					status = epubParser.getStatus();
					// 仍在计算页数时等待
					if (status != 3 && status > -1 && !mStopPreWait) {
						// Status 2 lets reading view mode draw the current page once, before the
						// total is known. sendMessage keeps this to a single time and stops the
						// draw being sent again after the count arrives.
						if (status == 2 && sendMessage == false
								&& mState == 1) {
							mBitmapProvider.setDrawCurrentPageStates(true);
							sendMessage = true;
							if (!(mBitmapProvider.getZoomFontState())) {
								handler.sendEmptyMessage(101);
							} else {
								mBitmapProvider.sendDrawCurrentPageMessage();
							}

							mBitmapProvider.setZoomFontState(false);
						}

						if (mState == 1) {
							// The limit counts loop passes, not milliseconds: a timeout value of
							// 120000 allows 1200 passes. Each pass also sleeps 100 plus 50, so
							// real waiting time runs longer than the value.
							if (count > mBitmapProvider.getTotalPageTimeout() / 100) {
								Log.d("loadThread",
										"loadTotalPage: Thread wait 120s, timeout...");
								showHintMessage(getResources().getString(
										R.string.timeout_get_totalpage));
								return;
							}
							if (mStop || mStopPreWait) {
								Log.d("loadThread",
										"loadTotalPage: Thread 强制退出2... stop ="
												+ mStop);
								return;
							}

							mBitmapProvider.sleepTime(100);
							count++;
						}
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					// A negative status leaves mTotalPage at the value openBookNew returned, and
					// the page controls are not updated.
					if (status <= -1 && !mStopPreWait) {
						Log.d("loadThread",
								"loadTotalPage: get epub book totalPage: abnormal staus ="
										+ status);
					} else {
						totalPage = epubParser.getAllPageNum();

						Log.d("PDGPARSER", "loadTotalPage: Thread wait... totalPage ="
										+ totalPage);
						// A count of 0 or less is ignored, so bmManager keeps its earlier count.
						if (totalPage > 0) {
							bmManager.setCount(totalPage);
							mTotalPage = totalPage;

							if (mState == 1) {
								mBitmapProvider.refreshOnTotalPage();
								if (!sendMessage) {
									if (!(mBitmapProvider.getZoomFontState())) {
										handler.sendEmptyMessage(101);
									} else {
										mBitmapProvider.sendDrawCurrentPageMessage();
									}

								}

								if (mBitmapProvider.getZoomFontState()) {
									int current = mBitmapProvider.getCurrentPageNo();
									setCurrentPageAndSeekBar(current, mTotalPage);
									onActionPageInfoChange(
											6, current,
											mTotalPage);

									mBitmapProvider.setZoomFontState(false);
								}
							} else if (mState == 0
									|| mState == 2) {
								// Seek bar progress starts at zero, so 300 pages give a range of 0
								// to 299.
								seekBar.setMax(mTotalPage - 1);
								seekBarNight.setMax(mTotalPage - 1);

								pageInfo.put(6, mTotalPage);
								PageTypeInfo pti = new PageTypeInfo();

								pti.mPageType = 6;
								pti.mStartPage = 1;
								pti.mTotalPage = mTotalPage;

								mMapPageTypeInfos.put(6, pti);
								mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
								mReaderViewEx.setDoneCalculatingPages(true);

								int pageNum = mReaderViewEx.getCurrentPageNo();
								Message msg = new Message();
								msg.what = 115;
								handler.sendMessage(msg);

								// Page 1 is the default position, so the view is only moved when
								// an earlier position is further in. setmCurrent takes a
								// zero-based index, so page 5 becomes 4.
								if (pageNum > 1) {
									setCurrentPageAndSeekBar(pageNum, mTotalPage);
									onActionPageInfoChange(pti.mPageType, pageNum,
											pti.mTotalPage);
									mReaderViewEx.setmCurrent(pageNum - 1);
								}
							}
						}
					}
					return;
				}
				Log.d("loadThread", "loadTotalPage: Thread 强制退出... stop =" + mStop);
			}

		};

		loadThread.start();
	}

	public void setCurrentPageAndSeekBar(int current, int mTotalPage) {
		// The handler processes message 110 on its own thread, with arg1 as the current page and
		// arg2 as the total.
		Message Msgpages = handler.obtainMessage();
		Msgpages.what = 110;
		Msgpages.arg1 = current;
		Msgpages.arg2 = mTotalPage;
		handler.sendMessage(Msgpages);
	}

	private void getNoteShareStatus() {
		String userName = UsersUtil.getCurUserName();
		SQLiteDatabase db = UsersDbHelper.getUserDBInstance();
		String where = "ssid=? and user_name=?";
		String[] whereArgs = new String[] { String.valueOf(ssId), String.valueOf(userName) };
		if (db != null) {
			try {
				Cursor cursor = db.query("share_records", null, where, whereArgs,
						null, null, null);
				// If there is no matching row, or the query throws, sharing is treated as 0. The
				// cloud request only goes out when the database is available.
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
					share_note = cursor.getInt(cursor.getColumnIndex("share"));
				} else {
					share_note = 0;
				}

				cursor.close();
			} catch (Exception e) {
				share_note = 0;
			}

			cloudUserData(7);
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 *            文件名
	 * @return bool
	 */
	private boolean fileExists(String fileName) {
		boolean rtVal = false;
		if (fileName != "") {
			File file = new File(fileName);
			// This is true only for an existing regular file. A directory gives false.
			rtVal = (file.exists() && file.isFile()) ? true : false;
		}
		return rtVal;
	}

	/**
	 * 检查并创建目录
	 * 
	 * @param fileName
	 *            目录路径
	 * @return 0 成功 -1 输入名为空字符串 -3 创建目录失败
	 */
	private int checkAndCreateDirectory(String fileName) {
		int rtVal = 0;
		if (fileName != "") {
			File file = new File(fileName);
			// mkdir creates only the last path segment, so the parent must already exist. A
			// directory that already exists returns 0.
			if ((!file.exists() || !file.isDirectory())) {
				if (!file.mkdir()) {
					rtVal = -3;
				}
			}
		} else {
			rtVal = -1;
		}
		return rtVal;
	}

	private String getFileMd5(String blPath) {
		String authCode = "";
		String body = "";
		try {
			FileInputStream fin = new FileInputStream(blPath);
			int len = fin.available();
			byte[] buffer = new byte[len];
			fin.read(buffer);
			body = EncodingUtils.getAsciiString(buffer);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();

		}

		Security sec = new Security();
		authCode = sec.MakeAuthCodeV1(body);
		return authCode;
	}

	private void getUserSharedNote(String userName) {
		StatWrapper.onOpenSharedAnno(this);
		getShareNoteFromCloud(userName);
		String rootDir = UsersUtil.getUsersRootDir();
		File noteDir = new File(rootDir + "/share");
		// Files are named after ssId and the user. ssId "123" and user "bob" give "123_bob.ann"
		// and "123_bob_txt.ann".
		File noteFile = new File(noteDir, ssId + "_" + userName
				+ ".ann");
		File txtNoteFile = new File(noteDir, ssId + "_" + userName
				+ "_txt.ann");
		// Nothing is loaded unless the main note file exists. Types 51, 2 and 100 also load the
		// text note file when it is present.
		if (noteFile.exists()) {
			if (mBookType != 51
					&& mBookType != 2
					&& mBookType != 100) {
				reloadNoteFile(noteFile.getAbsolutePath());
			} else {
				reloadNoteFile(noteFile.getAbsolutePath());
				if (txtNoteFile.exists()) {
					reloadPdfNoteFile(txtNoteFile.getAbsolutePath());
				}
			}

			if (mNoteListPopupWindow != null) {
				mNoteListPopupWindow.refreshNoteList();
			}
		}
	}

	private void getShareNoteFromCloud(String userName) {
		// The user name is kept in a field before request 6 is issued.
		queryUserName = userName;
		cloudUserData(6);
	}

	
	/**
	 * 获取CloudService对应的Intent 标示从JCXT进入会返回true
	 * @return Intent
	 */
	private Intent getCloudIntent() {
		// With the extra absent the default is false, which selects CloudService.
		boolean extra_readJCXT = getIntent().getBooleanExtra(
						"fromJCXT", false);
		Intent i = null;
		if (extra_readJCXT) {
			i = new Intent(this, CloudServiceEx.class);
		} else {
			i = new Intent(this, CloudService.class);
		}
		return i;
	}
}
