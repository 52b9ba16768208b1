package com.elnoren.widget;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.ULibInfo;
import com.elnoren.document.bookCert;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.document.BookCertInfo;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.CheckBookCert;
import com.elnoren.reader.util.PdgNameUtil;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.R;
import com.elnoren.util.LauncherProvider;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.UserLibInfoHandler;
import com.elnoren.util.UsersDbHelper;
import com.elnoren.util.Util;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import roboguice.activity.RoboActivity;

public class ReaderEx<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener,
	ScreenProvider {
	@Inject
	protected IBookDao bookDao;
	protected int bookFromType;
	@Inject
	@Named(value = "uniqueId")
	private String uniqueId;


	private String workSpace;
	/** home path */
	private File homeFolder;
	protected String ssId;

	private int[] libIds;
	private int[] libBindingNums;
	public static int screenWidth;
	public static int screenHeight;

	private File infoRuleFile;
	private String mBookPath;
	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
	private ImageButton mNoteActvBtn;
	private NoteContainer mNoteContainer;
	private ImageButton mNoteListBtn;
	private NotePopViewContainer mNotePopViewContainer;
	private NoteView mNoteView;
	private PdfNoteView mPdfNoteView;
	protected int mTotalPage;
	private String openBookNoteMd5;
	private HashMap<Integer, Integer> pageInfo;
	private PdgParserEx parser;
	private String pdfCacheFile;
	private pdzParser pdfparser;
	private PdgInfo pdgInfo;
	private int startPage;
	private TextView textBookName;
	protected ReaderViewEx mReaderViewEx;
	private GridInputProcessorCurl mInputProcessorCurl;
	protected BitmapProvider mBitmapProvider;
	private BitmapManager bmManager;
	private int mReadType;
	private int mBookType;
	public Book metaData;
	public bookCert certData;
	protected int mState;
	private boolean fromOut;
	private String extraUserName;
	private String extraCloudSvr;
	protected boolean extraRead;
	private int mReadMode;
	private int mExtraPageType;
	private int mExtraPageNo;
	private boolean showTwoPages;
	public final Handler handler;

	class PdgFilter implements FilenameFilter {
		public boolean isPdg(String filename) {
			String name = filename.toLowerCase();
			return name.endsWith(".pdg");
		}

		@Override
		public boolean accept(File dir, String filename) {
			return isPdg(filename);
		}
	}

	private void openPdzCommon(String bookPath) {
		BookCertInfo ci = parser.getCertEx(bookPath, "1", onGetCertExUserId(), "1", "1",
			"com/elnoren/reader/document/BookCertInfo");
		CheckBookCert cbc = new CheckBookCert();
		if (cbc.parseParam(ci) && cbc.parseCert(ci) == 0) {
			String bookKey = onCheckBookKey(cbc.getBookKey());
			if (null != bookKey){
				getMetaData(bookPath);
				File pdzFile = new File(bookPath);
				String inFileName = pdzFile.getName();
				String pdfFile = pdfCacheFile + "/" + inFileName + ".pdf";
				parser.getOutputFileEx(bookPath, pdfFile, bookKey);
				openPdf(pdfFile);
			}
		}
	}

	/**
	 * 获取图形证书授权的用户ID
	 * @return
	 */
	protected String onGetCertExUserId() {
		return "0000000000";
	}

	/**
	 * 重新整理图形证书key
	 * @param key
	 * @return
	 */
	protected String onCheckBookKey(String key) {
		return key;
	}

	private void openPdz(String bookPath) {
		StatWrapper.onReadPdg(this);
		File pdzFile = new File(bookPath);
		if (!pdzFile.exists()) {
			Toast.makeText(this, getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
			finish();
		} else {
			workSpace = pdzFile.getParent();
			mBookType = parser.getBookType(bookPath);
			if (mBookType == 4) {
				openPdzCommon(bookPath);
			} else {
				if (!checkBookCert(bookPath)) {
					Toast.makeText(this, getString(R.string.open_book_error), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					getMetaData();
					if (metaData != null && metaData.getPageNum() > 0) {
						mTotalPage = metaData.getPageNum();
						if (textBookName != null) {
							textBookName.setText(metaData.title);
							bmManager.setBookName(metaData.title);
						}
						bmManager.setFilePath(bookPath);
						bmManager.setCount(mTotalPage);
						bmManager.setParser(parser);
						bmManager.setPdfParser(pdfparser);
						bmManager.setBookKey(certData.getBookKey());
						if (mState == 1) {
							mBitmapProvider.setReadType(mReadType);
							mBitmapProvider.setBookType(mBookType);
						}
						bmManager.setReadType(mReadType);
						bmManager.setBookType(mBookType);
						bmManager.setHomeFolder(homeFolder);
					}
				}
			}
		}
	}

	private void openPdg(String bookPath) {
		StatWrapper.onReadPdg(this);
		workSpace = bookPath;
		getPdgInfo(bookPath);
		String userName = getUserName(bookPath);
		if (userName != null) {
			int ret = judgeUserBinding(userName);
			if (ret != 1) {
				return;
			} else {
				bmManager.setBindingType(1);
				bmManager.setLibInfo(libIds, libBindingNums);
			}
			String bindingInfo = getBindingInfo(userName);
			String userNameAll = UsersUtil.getUserNameAll(userName, uniqueId);
			parser.setBindingInfo(bindingInfo);
			parser.setDid(uniqueId);
			parser.setUserName(userNameAll);
			pdfparser.setBindingInfo(bindingInfo);
			pdfparser.setDid(uniqueId);
			pdfparser.setUserName(userNameAll);
		}
		if (mBookType == 51) {
			bmManager.setInfoRule(infoRuleFile);
			getPageInfo();

		} else if (mBookType == 50) {
			startPage = pdgInfo.startPage;
			mTotalPage = pdgInfo.endPage;
		}

		bmManager.setFilePath(bookPath);
		bmManager.setCount(mTotalPage);
		bmManager.setParser(parser);
		bmManager.setPdfParser(pdfparser);
		if (mState == 1) {
			mBitmapProvider.setReadType(mReadType);
			mBitmapProvider.setBookType(mBookType);
		}
		bmManager.setReadType(mReadType);
		bmManager.setBookType(mBookType);
		bmManager.setHomeFolder(homeFolder);
	}

	private String getBindingInfo(String userName) {
		String MD5Str = UsersUtil.getBindingInfo(userName, uniqueId);
		return MD5Str;
	}

	/*
	 * Get userName from book
	 */
	private String getUserName(String bookPath) {
		String pdgName = null;
		if (mBookType == 50) {
			pdgName = PdgNameUtil.getPdgFileName(6, pdgInfo.startPage, 0);
		} else if (mBookType == 51) {
			pdgName = pdfparser.getPdgFileName(infoRuleFile.getAbsolutePath(), 6, 1);
		}
		String pdgFile = bookPath + "/" + pdgName;
		String userName = parser.getBindingInfo(pdgFile);
		return userName;
	}

	private int judgeUserBinding(String userName) {
		int result = 0;
		if (userName != null && userName.length() > 0) {
			String userLibInfo = UsersUtil.getUserLibInfo(userName, uniqueId);
			if (userLibInfo == null) {
				startLoginView(userName);
				finish();
			} else {
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					UserLibInfoHandler handler = new UserLibInfoHandler();
					xr.setContentHandler(handler);
					xr.parse(new InputSource(new ByteArrayInputStream(userLibInfo.getBytes())));
					ArrayList<ULibInfo> libInfoList = new ArrayList<ULibInfo>();
					libInfoList = handler.libInfoList;
					int nsize = libInfoList.size();
					libIds = new int[nsize];
					libBindingNums = new int[nsize];
					for (int i = 0; i < nsize; i++) {
						ULibInfo libInfo = libInfoList.get(i);
						libIds[i] = libInfo.id;
						libBindingNums[i] = libInfo.bindnum;
					}
				} catch (Exception e) {

				}
				result = 1;
			}
		}
		return result;
	}

	protected void startLoginView(String userName) {
		Intent it = new Intent();
		it.setClass(this, Login.class);
		it.putExtra("loginType", 1);
		it.putExtra("userName", userName);
		it.putExtra("fromType", bookFromType);
		it.putExtra("ssid", Integer.parseInt(ssId));
		startActivity(it);
	}

	private void getPdgInfo(String pdgPath) {
		File pdgFile = new File(pdgPath);
		File[] lists = pdgFile.listFiles(new PdgFilter());
		SparseIntArray minPageNo = new SparseIntArray();
		SparseIntArray maxPageNo = new SparseIntArray();
		for (int i = 0; i <= 9; i++) {
			minPageNo.put(i, 0);
			maxPageNo.put(i, 0);
		}
		for (int i = 0; i < lists.length; i++) {
			File file = lists[i];
			String fileName = file.getName();
			mBookType = PdgNameUtil.getBookType(fileName);
			if (mBookType == 51) {
				break;
			}
			int pageType = PdgNameUtil.getPdgFileType(fileName);
			int pageNo = PdgNameUtil.getPdgFileNo(fileName);
			if (pageType > 0 && pageType <= 9) {
				int pages = pdgInfo.pageInfo.get(pageType);
				pdgInfo.pageInfo.put(pageType, pages + 1);
				int minNo = minPageNo.get(pageType);
				if (minNo > pageNo) {
					minPageNo.put(pageType, pageNo);
				}else if (minNo == 0) {
					minPageNo.put(pageType, pageNo);
				}
				int maxNo = maxPageNo.get(pageType);
				if (maxNo < pageNo) {
					maxPageNo.put(pageType, pageNo);
				}
			}
		}
		if (mBookType == 50) {
			pdgInfo.startPage = minPageNo.get(6);
			pdgInfo.endPage = maxPageNo.get(6);
		} else if (mBookType == 51) {
			String datFilePath = "InfoRule.dat";
			infoRuleFile = new File(pdgPath, datFilePath);
		}
	}

	/**
	 * 提前获取bookType
	 * 
	 */
	private void initmBookType() {
		Intent intent = getIntent();
		final String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			mReadType = 0;
			String bookPath = Uri.decode(intent.getDataString());
			bookPath = bookPath.replaceAll("file://", "");
			if (bookPath.endsWith(".epub")) {
				mBookType = 101;
			} else if (bookPath.endsWith(".txt")) {
				mBookType = 102;
			}

		} else {
			Bundle bundle = getIntent().getExtras();
			int mFromType = bundle.getInt("fromType", 0);
			if (mFromType == 2) {
				int ssid = bundle.getInt("ssid");
				ssId = String.format("%d", ssid);
				Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
				if (book == null) {
					ssId = null;
					finish();
				} else if (book.bookType == 1) {// epub
					mBookType = 101;
				} else if (book.bookType == 4 || book.bookType == 13) {// txt
					mBookType = 102;
				}
			} else {
				int ssid = bundle.getInt("ssid");
				ssId = String.format("%d", ssid);
				Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
				if (book == null) {
					ssId = null;
					finish();
				} else if (book.bookType == 1) {// epub
					mBookType = 101;
				} else if (book.bookType == 4 || book.bookType == 13) {// txt
					mBookType = 102;
				}
			}
		}
	}

	protected String onGetExtraUserName() {
		String str = LauncherProvider.getLauncherUser(this);
		return str;
	}

	protected String onGetExtraUserInfo(Intent intent) {
		return "";
	}

	/**
	 * 用户打开书的方式不同时分别对待
	 */
	private void getBookInfo() {
		openBookNoteMd5 = "";
		Intent intent = getIntent();
		String action = intent.getAction();
		extraUserName = onGetExtraUserName();
		boolean extraReadJCXT = intent.getBooleanExtra("fromJCXT", false);
		if (extraReadJCXT || extraUserName == null || extraUserName.trim().length() == 0) {
			extraUserName = intent.getStringExtra("extra_user_name");
		}
		if (extraUserName != null && extraUserName.length() > 0) {
			extraRead = true;
			onGetExtraUserInfo(intent);
			UsersDbHelper.close();
		}
		mExtraPageType = intent.getIntExtra("page_type", 0);
		mExtraPageNo = intent.getIntExtra("page_no", 0);
		UsersUtil.setExtraRead(extraRead);
		UsersUtil.setExtraUserName(extraUserName);
		extraCloudSvr = intent.getStringExtra("extra_cloud_svr");
		mNoteContainer.mHomeFolderPath = homeFolder.getAbsolutePath();

		if (Intent.ACTION_VIEW.equals(action)) {
			mReadType = 0;
			String path = Uri.decode(intent.getDataString());
			path = path.replaceAll("file://", "");
			mBookPath = path;
			mNoteContainer.mBookPath = path;
			if (path.endsWith(".pdf")) {
				openPdf(path);
			} else if (path.endsWith(".epub")) {
				mBookType = 101;
				openEpub(path);
			} else if (path.endsWith(".txt")) {
				mBookType = 102;
				openEpub(path);
			} else {
				if (intent.getBooleanExtra("fromJCXT", false)) {
					fromOut = true;
					Bundle extra = intent.getExtras();
					int ssid = extra.getInt("ssid");
					ssId = String.valueOf(ssid);
				}
				openPdz(path);
			}
			getPageInfo();
		} else {
			if (intent.getBooleanExtra("fromJCXT", false)) {
				fromOut = true;
			}
			Bundle bundle = getIntent().getExtras();
			mReadType = 0;
			int mFromType = bundle.getInt("fromType", 0);
			bookFromType = mFromType;
			if (mFromType == 2) {
				String extInfo = bundle.getString("extInfo");
				mReadType = 0;
				int ssid = bundle.getInt("ssid");
				ssId = String.format("%d", ssid);
				mNoteContainer.mSsid = ssId;
				Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
				if (book == null) {
					ssId = null;
					finish();
					return;
				} else {
					if (book.bookType == 0) {// 超星PDG(zip)图书
						openPdz(extInfo);
					} else if (book.bookType == 2 || book.bookType == 12) {// pdf
						openPdf(extInfo);
					} else if (book.bookType == 3) {// 超星PDG图书
						if (textBookName != null) {
							textBookName.setText(book.getTitle());
							bmManager.setBookName(book.getTitle());
						}
						openPdg(extInfo);
					} else if (book.bookType == 1 || book.bookType == 4 || book.bookType == 13) {// epub
						readEpubBook(book, extInfo);
					} else if (book.bookType == 5) {// pdzx
						book.setBookPath(extInfo);
						getPdzxInfo(book);
					}
				}
			} else if (mFromType == 1) {// 在线阅读
				onlineReadBook();
			} else if(mFromType == 3){
				fromPic(bundle); //打开图片
			} else {
				mReadType = 0;
				int ssid = bundle.getInt("ssid");
				ssId = String.format("%d", ssid);
				mNoteContainer.mSsid = ssId;
				Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
				if (book == null) {
					ssId = null;
					finish();
					return;
				} else {
					File bookFile = Util.getBookFile(book);
					if (book.bookType == 0) {// 超星PDG(zip)图书
						String path = bookFile.getAbsolutePath();
						openPdz(path);
					} else if (book.bookType == 2 || book.bookType == 12) {// pdf
						String path = bookFile.getAbsolutePath();
						openPdf(path);
					} else if (book.bookType == 3) {// 超星PDG图书
						String path = bookFile.getAbsolutePath();
						if (textBookName != null) {
							textBookName.setText(book.getTitle());
							bmManager.setBookName(book.getTitle());
						}
						openPdg(path);
					} else if (book.bookType == 1 || book.bookType == 4 || book.bookType == 13) {// epub
						String path = bookFile.getAbsolutePath();
						readEpubBook(book, path);
					} else if (book.bookType == 5) {// pdzx
						String path = bookFile.getAbsolutePath();
						book.setBookPath(path);
						getPdzxInfo(book);
					}
				}
			}
			getPageInfo();
		}
		bmManager.setReadMode(mReadMode);
		mReaderViewEx.setReadMode(mReadMode);
		bmManager.setStartPage(startPage);
		pageInfo.put(6, mTotalPage);
		for (int i = 1; i <= 9; i++) {
			int totalPage = 0;
			Integer pages = pageInfo.get(i);
			if (null != pages) {
				totalPage = pages.intValue();
			}
			int sPage = 1;
			if (i == 6) {
				sPage = startPage;
			}
			PageTypeInfo pti = new PageTypeInfo();
			pti.mPageType = i;
			pti.mStartPage = sPage;
			pti.mTotalPage = totalPage;
			mMapPageTypeInfos.put(i, pti);
		}
		mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
		mNoteView.setPageInfo(pageInfo, startPage);
		mNotePopViewContainer.setPageInfo(pageInfo, startPage);

		if (mState == 1) {
			mInputProcessorCurl.setBookType(this, mBookType);
		}
		initViewButton();
		cloudUserData(1);// 获取云数据
		getNoteShareStatus();
		pageInfo.put(6, mTotalPage);
		initNoteXmlParser();
		if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
			initPdfNoteXmlParser();
		} else if (mBookType == 101 || mBookType == 102) {
			initEpubNoteXmlParser();
		} else {// pdg不支持pdf笔记
			mPdfNoteView.setVisibility(View.GONE);
		}
		mReaderViewEx.setBookType(mBookType);
		mPdfNoteView.setBookType(mBookType);
		if (bmManager != null) {
			bmManager.setZoomInfo(screenWidth, screenHeight);
		}
		if (mState == 1 && showTwoPages) {// 双页
			mNoteActvBtn.setVisibility(View.GONE);
			mNoteContainer.canView = false;
			mNoteContainer.setVisibility(View.GONE);
			mPdfNoteView.setVisibility(View.GONE);
			mNoteListBtn.setVisibility(View.GONE);
		}
		// 恢复阅读模式
		setReadModeDayOrNight(mReadMode);
		if (mBookType != 101 && mBookType != 102) {
			handler.sendEmptyMessage(101);
		}
	}
}
