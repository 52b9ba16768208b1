package com.elnoren.widget;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.ReaderApplication;
import com.elnoren.core.HttpAsyncClient;
import com.elnoren.core.util.StringUtil;
import com.elnoren.document.bookCert;
import com.elnoren.other.util.StringParser;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.util.DownloadData;
import com.elnoren.util.Md5Util;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.certHandler;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import roboguice.activity.RoboActivity;

public class ReaderEx<MainActivity> extends RoboActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener,
		ScreenProvider {
	protected ReaderViewEx mReaderViewEx;

	protected BitmapProvider mBitmapProvider;

	private ReaderApplication ssreader = null;
	public final Handler handler;

	private PdgParserEx parser;
	private pdzParser pdfparser;
	private static MuPDFCore mupdfCore;
	@Inject
	@Named("uniqueId")
	private String uniqueId;

	private String mBookPath;
	private int mBookType;
	private BitmapManager bmManager;

	protected String ssId;
	private String workSpace;

	private PathResponse resData;
	private File catFile;
	private File infoRuleFile;
	private File homeFolder;

	public bookCert certData = null;

	protected int mState; // 阅读模式
	protected NoteXmlParser mNoteXmlParser;
	private NoteContainer mNoteContainer;

	private NoteView mNoteView;
	private NotePopViewContainer mNotePopViewContainer;

	private PdfNoteView mPdfNoteView;
	private NoteXmlParserPdf mPdfNoteXmlParser;
	private NoteXmlParserEpub mEpubNoteXmlParser;

	private int share_note;
	// 查看他人笔记时查询的用户名
	private String queryUserName;
	protected String nowUserNotePath;
	// 旧版本笔记文件路径
	protected String nowUserOldNotePath;

	private String openBookNoteMd5 = null;
	// 旧版本笔记的md5值
	private String openBookOldNoteMd5 = null;

	// 当前打开的是否是自己的笔记
	private boolean isMyNote;
	// 是否以额外的方式打开此文件
	protected boolean extraRead;
	// 额外的用户名
	private String extraUserName;
	// 额外的云库地址
	private String extraCloudSvr;

	private void cloudUserData(int operation) {
		// The do/while(false) lets the ssId check break out before any intent is built. Nothing is
		// sent without a non-empty ssId.
		do{ 
			if (ssId == null || ssId.length() <= 0)
				break;
			String curUserName = UsersUtil.getCurUserName();
			String curUserRootDir = UsersUtil.getCurUserRootDir();
			String usersRootDir = UsersUtil.getUsersRootDir();
			// Operations 4 and 6 always start the service. Operations 5, 7 and the rest go out
			// only when auto-cloud is on or extraRead is set, and the current user is neither
			// under a "/public" root nor "unRegister".
			if (operation == 4) {
				Intent intent = getCloudIntent();
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
					intent = addExtraInfo(intent);
				}
				startService(intent);
			} else if (operation == 6) {
				// The "share" folder under the users root must exist before its path is passed as
				// "share_dir".
				File shareFolder = new File(usersRootDir + "/share");
				if (!shareFolder.exists()) {
					shareFolder.mkdirs();
				}
				Intent intent = getCloudIntent();
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				intent.putExtra("user_name", curUserName);
				intent.putExtra("query_user_name", queryUserName);
				intent.putExtra("share_dir", shareFolder.getAbsolutePath());
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
					intent = addExtraInfo(intent);
				}
				startService(intent);
			} else if ((ssreader.cloudSets.autoCloud != 0 || extraRead)
					&& !curUserRootDir.endsWith("/public")
					&& !curUserName.equalsIgnoreCase("unRegister")) {
				if (operation == 5) {
					Intent intent = getCloudIntent();
					intent.putExtra("user_name", curUserName);
					intent.putExtra("ssid", ssId);
					intent.putExtra("book_type", mBookType);
					intent.putExtra("operation", operation);
					intent.putExtra("share", share_note);
					if (extraRead) {
						intent.putExtra("extra_read", extraRead);
						intent.putExtra("extra_user_name", extraUserName);
						intent.putExtra("extra_cloud_svr", extraCloudSvr);
						intent = addExtraInfo(intent);
					}
					startService(intent);
				} else if (operation == 7) {
					Intent intent = getCloudIntent();
					intent.putExtra("user_name", curUserName);
					intent.putExtra("ssid", ssId);
					intent.putExtra("book_type", mBookType);
					intent.putExtra("operation", operation);
					if (extraRead) {
						intent.putExtra("extra_read", extraRead);
						intent.putExtra("extra_user_name", extraUserName);
						intent.putExtra("extra_cloud_svr", extraCloudSvr);
						intent = addExtraInfo(intent);
					}
					startService(intent);
				} else {

					boolean upNote = true;
					boolean upOldNote = true;
					boolean upBookmark = true;
					// For book types 51, 2 and 100 the current note file is "<ssId>_txt.ann", and
					// the plain "<ssId>.ann" path is kept as the old-note file. For example, ssId
					// "123" gives "note/123_txt.ann" and "note/123.ann".
					String noteFilePath = curUserRootDir + "/note/" + ssId + ".ann";
					String oldNoteFilePath = noteFilePath;
					if (mBookType == 51
							|| mBookType == 2
							|| mBookType == 100) {
						noteFilePath = curUserRootDir + "/note/" + ssId
								+ "_txt.ann";
					}
					File noteFile = new File(noteFilePath);
					File oldNoteFile = new File(oldNoteFilePath);
					// Operation 1 records the MD5 of the note files as the book opens. Operations
					// 2 and 3 compare against these values to skip uploading notes that have not
					// changed.
					if (operation == 1) {
						if (mBookType == 51
								|| mBookType == 2
								|| mBookType == 100) {
							oldNoteFilePath = curUserRootDir + "/note/" + ssId
									+ "_txt.ann";
							if (oldNoteFile.exists())
								openBookOldNoteMd5 = getFileMd5(oldNoteFile
										.getAbsolutePath());
						}
						if (noteFile.exists()) {
							openBookNoteMd5 = getFileMd5(noteFile.getAbsolutePath());
						}
					} else {
						if (operation == 3 || operation == 2) {
							// 笔记文件自打开书后未改动则不上传
							String md5 = getFileMd5(noteFile.getAbsolutePath());
							// If getFileMd5 returns null, upNote stays true and the note is still
							// flagged for upload.
							if (md5 != null && md5.equalsIgnoreCase(openBookNoteMd5)) {
								upNote = false;
							}
							if (mBookType == 51
									|| mBookType == 2
									|| mBookType == 100) {
								String oldMd5 = getFileMd5(oldNoteFile.getAbsolutePath());
								if (oldMd5 != null && oldMd5.equalsIgnoreCase(openBookOldNoteMd5)) {
									upOldNote = false;
								}
							}
							// Page info comes from the component that draws in the current mode:
							// mReaderViewEx for modes 0 and 2, mBitmapProvider for mode 1.
							if (mState == 0
									|| mState == 2) {
								mReaderViewEx.getCurPageInfo();
							} else if (mState == 1) {
								mBitmapProvider.getCurPageInfo();
							}
						}
					}
					Intent intent = getCloudIntent();
					intent.putExtra("user_name", curUserName);
					intent.putExtra("ssid", ssId);
					intent.putExtra("book_type", mBookType);
					intent.putExtra("user_root_dir", curUserRootDir);
					intent.putExtra("operation", operation);
					intent.putExtra("up_note", upNote ? 1 : 0);
					intent.putExtra("up_bookmark", upBookmark ? 1 : 0);
					if (extraRead) {
						intent.putExtra("extra_read", extraRead);
						intent.putExtra("extra_user_name", extraUserName);
						intent.putExtra("extra_cloud_svr", extraCloudSvr);
						intent = addExtraInfo(intent);
					}
					// "up_oldnote" is added only for the types that keep a separate old-note file.
					if (mBookType == 51
							|| mBookType == 2
							|| mBookType == 100) {
						intent.putExtra("up_oldnote", upOldNote ? 1 : 0);
					}
					startService(intent);
				}
			}
		}while(false);
	}

	protected void initNoteXmlParser() {
		String userRootDir = UsersUtil.getCurUserRootDir();
		initNoteXmlParser(userRootDir);
	}

	protected void initNoteXmlParser(String userRootDir) {
		String noteFolderPath = userRootDir + File.separator + "note";
		File noteFolder = new File(noteFolderPath);
		if (!noteFolder.exists()) {
			noteFolder.mkdirs();
		}
		// The parser is rebuilt only when none exists or the current one is not loaded. Otherwise
		// nowUserNotePath and isMyNote keep their earlier values.
		if (mNoteXmlParser == null || !mNoteXmlParser.isLoaded()) {
			String temSSid;
			// Without an ssId, the MD5 of the book path is used as the note key, so each local
			// file gets its own note file.
			if (ssId == null)
				temSSid = Md5Util.strToMd5(mNoteContainer.mBookPath);
			else
				temSSid = ssId;
			mNoteXmlParser = new NoteXmlParser(this,
					mNoteView, mNoteContainer, mNotePopViewContainer, temSSid);
			mNoteXmlParser.setHomeFolder(homeFolder);
			mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			nowUserNotePath = noteFolderPath + File.separator + temSSid + ".ann";
			if (mBookType == 51
					|| mBookType == 2
					|| mBookType == 100) {
				nowUserOldNotePath = nowUserNotePath;
			}
			isMyNote = true;
			mNoteXmlParser.loadDom(nowUserNotePath);
			mNoteContainer.mXmlParser = mNoteXmlParser;
			// The open-time MD5 is taken only once, and never for a "/public" root or the
			// "unRegister" user. These are the same users cloudUserData skips for upload.
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String curUserName = UsersUtil.getCurUserName();
				if (!userRootDir.endsWith("/public")
						&& !curUserName.equalsIgnoreCase("unRegister"))
					openBookNoteMd5 = getFileMd5(noteFolderPath + File.separator + temSSid
									+ ".ann");
			}
		}
	}

	private void initPdfNoteXmlParser() {
		String userRootDir = UsersUtil.getCurUserRootDir();
		String noteFolderPath = userRootDir + File.separator + "note";
		File noteFolder = new File(noteFolderPath);
		if (!noteFolder.exists()) {
			noteFolder.mkdirs();
		}
		if (mPdfNoteXmlParser == null || !mPdfNoteXmlParser.isLoaded()) {
			String temSSid;
			if (ssId == null)
				temSSid = Md5Util.strToMd5(mBookPath);
			else
				temSSid = ssId;
			mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView, temSSid);
			mPdfNoteXmlParser.setHomeFolder(homeFolder);
			mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);
			// PDF notes use the "_txt.ann" name, the same one cloudUserData checks for book types
			// 51, 2 and 100.
			nowUserNotePath = noteFolderPath + File.separator + temSSid + "_txt.ann";
			isMyNote = true;
			if (this.mPdfNoteView != null)
				this.mPdfNoteView.setMyNote(isMyNote);
			mPdfNoteXmlParser.loadDom(nowUserNotePath);
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String curUserName = UsersUtil.getCurUserName();
				if (!userRootDir.endsWith("/public")
						&& !curUserName.equalsIgnoreCase("unRegister"))
					openBookNoteMd5 = getFileMd5(noteFolderPath + File.separator + temSSid
							+ "_txt.ann");
			}
		}
	}

	private void initEpubNoteXmlParser() {
		String userRootDir = UsersUtil.getCurUserRootDir();
		String noteFolderPath = userRootDir + File.separator + "note";
		File noteFolder = new File(noteFolderPath);
		if (!noteFolder.exists()) {
			noteFolder.mkdirs();
		}
		if (mEpubNoteXmlParser == null || !mEpubNoteXmlParser.isLoaded()) {
			String temSSid;
			if (ssId == null)
				temSSid = Md5Util.strToMd5(mBookPath);
			else
				temSSid = ssId;
			mEpubNoteXmlParser = new NoteXmlParserEpub(temSSid);
			mEpubNoteXmlParser.setHomeFolder(homeFolder);
			mEpubNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			// In mode 1 the EPUB parser goes to mBitmapProvider, and in any other mode to
			// mReaderViewEx. In mode 1 with no provider, it is attached to neither.
			if (mBitmapProvider != null && mState == 1)
				mBitmapProvider.setmEpubNoteXmlParser(mEpubNoteXmlParser);
			else if (mState != 1)
				mReaderViewEx.setmEpubNoteXmlParser(mEpubNoteXmlParser);
			nowUserNotePath = noteFolderPath + File.separator + temSSid + ".ann";
			isMyNote = true;
			mEpubNoteXmlParser.loadDom(nowUserNotePath);
			
			// 将xml解析出来的笔记添加到容器中
			bmManager.setCurBookNotes(mEpubNoteXmlParser.getAllNotes());
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String curUserName = UsersUtil.getCurUserName();
				if (!userRootDir.endsWith("/public")
						&& !curUserName.equalsIgnoreCase("unRegister"))
					openBookNoteMd5 = getFileMd5(noteFolderPath + File.separator + temSSid
							+ ".ann");
			}
		}
	}
	
	/**
	 * 获取cat
	 */
	private void downloadCat() {
		Thread catThread = new Thread() {
			@Override
			public void run() {
				try {
					File catFolder = new File(homeFolder, ssId);
					if (!catFolder.exists()) {
						catFolder.mkdirs();
					}
					String catFileName = ssId + "_cat.xml";
					// A non-empty workSpace replaces the per-book folder as the catalogue
					// location. The folder under homeFolder is still created.
					if (workSpace != null && workSpace.length() > 0) {
						catFile = new File(workSpace, catFileName);
					} else {
						catFile = new File(catFolder, catFileName);
					}
						// An existing non-empty catalogue is reused without a download. An
						// existing empty file is filled again by the download.
						if (!catFile.exists()) {
							try {
								catFile.createNewFile();
								// For type 100 the catalogue is first built through MuPDF. The
								// download below still runs afterwards and writes to the same
								// file.
								if (mBookType == 100
										&& mupdfCore.creatCatxml(catFile
												.getAbsolutePath())){
									mupdfCore.addCatxml(catFile.getAbsolutePath());
								}
							} catch (IOException e) {
								// If the empty file cannot be created, the thread ends without
								// downloading.
								return;
							}
						} else if (catFile.length() > 0) {

							return;
						}
						DownloadData dlCat = new DownloadData();
						String cat_url = DownloadData.getCatUrl(ssId);
						dlCat.download_save(cat_url, catFile);
						
				} catch (Exception e) {
				}
			}
		};
		catThread.start();

	}
	/**
	 * 下载数据InfoRule.dat
	 */
	private void downloadInfoRuleDat() {
		Thread downloadInfoRuleThread = new Thread() {
			@Override
			public void run() {
				try {
					String InfoRuleFileName = "InfoRule.dat";
					// 先查看缓存中是否有该书数据InfoRule.dat文件
					File onlineCachFolder = new File(homeFolder, "online_cache");
					if (!onlineCachFolder.exists()) {
						onlineCachFolder.mkdirs();
					}
					String ssid = resData.getSSId();
					File bookFolder = new File(onlineCachFolder, ssid);
					if (!bookFolder.exists()) {
						bookFolder.mkdirs();
					}

					// InfoRule.dat文件
					infoRuleFile = new File(bookFolder, InfoRuleFileName);
					// bmManager receives the file before it is downloaded. Message 113 below
					// signals that it is filled.
					bmManager.setInfoRule(infoRuleFile);
					if (!infoRuleFile.exists()) {
						try {
							infoRuleFile.createNewFile();
						} catch (IOException e) {
							return;
						}
					} else if (infoRuleFile.length() > 0) {
						// Message 113 is sent when a cached non-empty InfoRule.dat exists and
						// after a download. It is never sent if the file cannot be created or an
						// exception is thrown.
						handler.sendEmptyMessage(113);
						return;
					}
					DownloadData dl = new DownloadData();
					HttpAsyncClient client = ReaderEx.this.checksClient();
					// The URL is the book URL's directory plus the file name. For example,
					// "a/b/book.pdz" gives "a/b/InfoRule.dat".
					String headUrl = resData.getBookUrl().substring(0,
							resData.getBookUrl().lastIndexOf("/") + 1);
					String url = String.format("%s%s", headUrl, InfoRuleFileName);
					dl.downloadSync(client, url, infoRuleFile);
					handler.sendEmptyMessage(113);
				} catch (Exception e) {
				}
			}
		};
		downloadInfoRuleThread.start();
	}


	private String getBookCert(String bookPath) {
		String certXml = null;

		// PDF部分
		int[] id = new int[1];
		id[0] = 0;
		int[] b = new int[1];
		b[0] = 0;
		if (mBookType == 1
				|| mBookType == 5) {
			certXml = parser.getCert(bookPath, "0", uniqueId);
		} else if (mBookType == 2) {
			certXml = pdfparser.getCert(bookPath, "0", uniqueId);
			pdfparser.StartPdf(bookPath, "", "", id, b, "");
		}

		if (certXml != null && certXml.length() > 0) {
			// Only a certificate that starts with "ver=" is parsed for its "un" and "type"
			// parameters. Any other non-empty string is returned unchanged.
			int index = certXml.indexOf("ver=");
			if (index == 0) {
				StringParser sp = new StringParser();
				sp.parser(certXml);
				String userName = sp.getParameter("un");
				String encType = sp.getParameter("type");
				int nEncType = -1;
				if (encType != null)
					nEncType = Integer.parseInt(encType);
				// Type 3 certificates are bound to a user, so the certificate is read again with
				// that user's id. Only types 1 and 2 are re-read, so a type 5 book keeps the
				// certificate read with id "0". If the user is not known locally, the login view
				// opens, the activity finishes, and the first certificate string is still
				// returned.
				if (nEncType == 3) {
					String userId = UsersUtil.getUserId(userName, uniqueId);
					if (userId == null) {
						startLoginView(userName);
						// 未找到该用户，直接退出
						finish();
					} else {
						if (mBookType == 1) {
							certXml = parser.getCert(bookPath, userId, uniqueId);
						} else if (mBookType == 2) {
							certXml = pdfparser.getCert(bookPath, userId, uniqueId);
							pdfparser.StartPdf(bookPath, "", "", id, b, "");
						}
					}
				}
			}
		} else {
			certXml = null;
		}
		return certXml;
	}

	/**
	 * This returns true only when the certificate parses and yields a non-empty book key. If
	 * parsing throws, certData keeps its previous value.
	 */
	private boolean checkBookCert(String bookPath) {
		boolean havaCert = false;
		String certXml = getBookCert(bookPath);
		if (certXml != null) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// 不解析外部实体
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
				}
				certHandler handler = new certHandler();
				xr.setContentHandler(handler);
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				xr.parse(new InputSource(new ByteArrayInputStream(certXml.getBytes())));
				this.certData = new bookCert();
				this.certData = handler.getBookCert();
			} catch (Exception e) {
				Log.e("ReaderEx", "checkBookCert error:" + bookPath, e);
				return havaCert;
			}
			if(this.certData != null && !StringUtil.isEmpty(this.certData.getBookKey())){
				havaCert = true;
			}
		}
		return havaCert;
	}

}
