package com.elnoren.widget;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elnoren.CloudService;
import com.elnoren.ReaderApplication;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.Md5Util;
import com.elnoren.util.Security;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.UsersDbHelper;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

import roboguice.activity.RoboActivity;

public class ReaderEx4Phone<MainActivity> extends RoboActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener,
		ScreenProvider {

	@Inject
	@Named("homeFolder")
	private File homeFolder;
	private ReaderApplication ssreader;

	protected boolean mStop;
	private boolean mStopPreWait;

	private ReaderViewEx mReaderViewEx;
	private ImageButton categoryButton;
	private TextView readPageTip;
	private int mTotalPage;
	private int mBookType;

	private EpubParser epubParser;
	private BitmapManager bmManager;

	private int mState;
	private BitmapProvider mBitmapProvider;

	private NoteContainer mNoteContainer;
	private NoteView mNoteView;

	private PdfNoteView mPdfNoteView;
	private NoteListPopupWindow mNoteListPopupWindow;
	private NotePopViewContainer mNotePopViewContainer;
	private NoteXmlParser mNoteXmlParser;
	private NoteXmlParserPdf mPdfNoteXmlParser;
	private String mBookPath;

	private String nowUserNotePath;
	private String nowUserOldNotePath;
	private String openBookNoteMd5;
	private String openBookOldNoteMd5;
	private String ssId;

	private int share_note;
	private String queryUserName;

	private boolean isMyNote;
	private boolean extraRead;
	private String extraUserName;
	private String extraCloudSvr;
	private boolean isShowGotopageItem;
	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
	private HashMap<Integer, Integer> pageInfo;
	private ReadNoteListManager readNoteListManager;
	private final BookLoadStateHandler bookLoadStateHandler;

	private void loadTotalPageThread() {

		// Reset before starting, so a stop request meant for an earlier thread does not end this
		// one at once.
		mStopPreWait = false;
		if (mState == 0 || mState == 2) {

			categoryButton.setEnabled(false);
			readPageTip.setVisibility(View.INVISIBLE);
			isShowGotopageItem = false;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {
				// Ensures the current page is drawn once, either while status is 2 or after the
				// count is known, not both.
				boolean sendDraw = false;
				int mCount = 0;

				// Any status from 0 up other than 3 keeps polling; a negative status ends the
				// thread with only a log line; status 3 reads the page count. The loop repeats
				// only through continue, so every other path leaves after one pass.
				while ((!mStop) && (!mStopPreWait)) {

					int status = epubParser.getStatus();
					if ((status != 3) && (status > -1) && !mStopPreWait) {
						// still calculating pages: draw the current page once and keep waiting
						if (status == 2 && !sendDraw && mState == 1) {
							mBitmapProvider.setDrawCurrentPageStates(true);
							sendDraw = true;
							if (!mBitmapProvider.getZoomFontState()) {
								bookLoadStateHandler.sendEmptyMessage(101);
							} else {
								mBitmapProvider.sendDrawCurrentPageMessage();
							}
							// The zoom font flag is cleared after use, so the direct draw path
							// applies to one redraw only.
							mBitmapProvider.setZoomFontState(false);
						}
						if (mState == 1) {
							// give up once the total page timeout has passed
							if (mCount > mBitmapProvider.getTotalPageTimeout() / 100) {
								Log.d("loadThread",
										"loadTotalPage: Thread wait 120s, timeout...");
								showHintMessage(ReaderEx4Phone.this.getResources()
										.getString(R.string.timeout_get_totalpage));
								return;
							}
							if (mStop || mStopPreWait) {
								Log.d("loadThread",
										"loadTotalPage: Thread 强制退出2... stop ="
												+ mStop);
								return;
							}
							mBitmapProvider.sleepTime(100);
							mCount++;
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					if ((status <= -1) && (!mStopPreWait))
						Log.d("loadThread",
								"loadTotalPage: get epub book totalPage: abnormal staus ="
										+ status);
					else {

						int totalPage = epubParser.getAllPageNum();
						Log.d("PDGPARSER",
								"loadTotalPage: Thread wait... totalPage ="
										+ totalPage);
						// A count of 0 or less changes nothing, and the thread still ends.
						if (totalPage > 0) {

							bmManager.setCount(totalPage);

							mTotalPage = totalPage;
							if (mState == 1) {
								mBitmapProvider.refreshOnTotalPage();

								if (!sendDraw) {
									if (!mBitmapProvider.getZoomFontState()) {
										bookLoadStateHandler
												.sendEmptyMessage(101);
									} else {
										mBitmapProvider
												.sendDrawCurrentPageMessage();
									}
								}

								// After a font zoom the current page number can shift, so the page
								// display and seek bar are sent again with the new total.
								if (mBitmapProvider.getZoomFontState()) {
									int current = mBitmapProvider
											.getCurrentPageNo();
									setCurrentPageAndSeekBar(current,
											mTotalPage);
									onActionPageInfoChange(6, current,
											mTotalPage);
									mBitmapProvider
											.setZoomFontState(false);
								}
							} else if (mState == 0 || mState == 2) {

								pageInfo.put(6, mTotalPage);

								// In states 0 and 2 the whole book is one page type 6 spanning
								// page 1 to mTotalPage; the map is set on the view before pages
								// are marked done.
								PageTypeInfo pti = new PageTypeInfo();
								pti.mPageType = 6;
								pti.mStartPage = 1;
								pti.mTotalPage = mTotalPage;
								mMapPageTypeInfos.put(6, pti);

								mReaderViewEx
										.setPageTypeInfos(mMapPageTypeInfos);

								mReaderViewEx.setDoneCalculatingPages(true);
								int pageNum = mReaderViewEx
										.getCurrentPageNo();
								Message msg = new Message();
								msg.what = 115;
								bookLoadStateHandler.sendMessage(msg);
								// Page 1 needs no repositioning. setmCurrent takes a zero-based
								// index, so page 5 becomes 4.
								if (pageNum > 1) {
									setCurrentPageAndSeekBar(pageNum,
											mTotalPage);
									onActionPageInfoChange(pti.mPageType,
											pageNum, pti.mTotalPage);
									mReaderViewEx.setmCurrent(pageNum - 1);
								}
							}
						}

					}
					return;
				}
				Log.d("loadThread", "loadTotalPage: Thread 强制退出... stop ="
						+ mStop);
			}
		};
		thread.start();
	}

	/**
	 * Posted to the handler so the page display and seek bar are updated on the handler's thread;
	 * arg1 is the current page, arg2 the total.
	 */
	private void setCurrentPageAndSeekBar(int current, int sum) {
		Message msgPages = bookLoadStateHandler.obtainMessage();
		msgPages.what = 110;
		msgPages.arg1 = current;
		msgPages.arg2 = sum;
		bookLoadStateHandler.sendMessage(msgPages);
	}

	/**
	 * A missing row or a failed query leaves the share flag at 0. The follow-up query with
	 * operation 7 runs only when the user database is available.
	 */
	private void getNoteShareStatus() {
		String userName = UsersUtil.getCurUserName();
		SQLiteDatabase u_db = UsersDbHelper.getUserDBInstance();
		Cursor cursor = null;
		String sql_where = "ssid=? and user_name=?";
		String[] sql_args = new String[] { String.valueOf(ssId),
				String.valueOf(userName) };

		if (u_db != null) {
			try {
				cursor = u_db.query("share_records", null, sql_where, sql_args,
						null, null, null);
				int mCount = cursor.getCount();

				if (mCount > 0) {
					cursor.moveToFirst();
					share_note = cursor.getInt(cursor.getColumnIndex("share"));
				} else {
					share_note = 0;
				}

				cursor.close();
			} catch (Exception e) {
				share_note = 0;
			}

			this.cloudUserData(7);
		}
	}

	/**
	 * True only for an existing regular file; a directory gives false.
	 */
	private boolean fileExists(String file_path_name) {
		boolean rtVal = false;

		if (file_path_name != "") {
			File file = new File(file_path_name);
			if (file.exists() && file.isFile()) {
				rtVal = true;
			}
		}

		return rtVal;
	}

	/**
	 * Returns 0 when the directory exists or was created, -3 when mkdir fails (including when a
	 * file has that name), and -1 otherwise. Only the last path level is created.
	 */
	private int checkAndCreateDirectory(String dirpath) {
		int rtVal = 0;

		if (dirpath != "") {
			File file = new File(dirpath);
			if (!file.exists() || !file.isDirectory()) {
				if (!file.mkdir()) {
					rtVal = -3;
				}
			}
		} else {
			rtVal = -1;
		}

		return rtVal;
	}

	/**
	 * The whole file is read as ASCII text and passed to MakeAuthCodeV1. A read failure is only
	 * printed and hashing still goes ahead.
	 */
	private String getFileMd5(String filePathName) {
		String res = "";

		try {
			FileInputStream fin = new FileInputStream(filePathName);

			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getAsciiString(buffer);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Security sec = new Security();

		return sec.MakeAuthCodeV1(res);
	}

	/**
	 * The shared note on disk is named ssId_userName.ann; types 51, 2 and 100 also load the
	 * _txt.ann version through the PDF parser. Note lists are refreshed only when the shared note
	 * file exists.
	 */
	private void getUserSharedNote(String userName) {
		StatWrapper.onOpenSharedAnno(this);
		this.getShareNoteFromCloud(userName);
		String usersRootDir = UsersUtil.getUsersRootDir();
		File shareDirFile = new File(usersRootDir + "/share");
		File shareNoteFile = new File(shareDirFile, ssId + "_" + userName
				+ ".ann");
		File shareOldNoteFile = new File(shareDirFile, ssId + "_" + userName
				+ "_txt.ann");

		if (shareNoteFile.exists()) {
			if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
				this.reloadNoteFile(shareNoteFile.getAbsolutePath());
				if (shareOldNoteFile.exists()) {
					this.reloadPdfNoteFile(shareOldNoteFile.getAbsolutePath());
				}
			} else {
				this.reloadNoteFile(shareNoteFile.getAbsolutePath());
			}

			if (mNoteListPopupWindow != null)
				mNoteListPopupWindow.refreshNoteList();

			if (readNoteListManager != null) {
				readNoteListManager.refreshNoteList();
			}
		}
	}

	private void getShareNoteFromCloud(String queryUserName) {
		this.queryUserName = queryUserName;
		this.cloudUserData(6);
	}

	/**
	 * Nothing is sent when ssId is null or empty. Operations 4 and 6 go out regardless of the
	 * user; the rest are dropped when auto cloud is off without extraRead, for a public root dir,
	 * or for the unRegister user.
	 */
	private void cloudUserData(int operation) {
		if ((ssId != null) && (ssId.length() > 0)) {
			String userName = UsersUtil.getCurUserName();
			String userRootDir = UsersUtil.getCurUserRootDir();
			String usersRootDir = UsersUtil.getUsersRootDir();
			if (operation == 4) {
				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}

				startService(intent);
			} else if (operation == 6) { // query_shared_note
				File shareDirFile = new File(usersRootDir + "/share");
				if (!shareDirFile.exists()) {
					shareDirFile.mkdirs();
				}

				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				intent.putExtra("user_name", userName);
				intent.putExtra("query_user_name", this.queryUserName);
				intent.putExtra("share_dir", shareDirFile.getAbsolutePath());
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}
				startService(intent);
			} else if ((ssreader.cloudSets.autoCloud == 0 && !extraRead)
					|| userRootDir.endsWith("/public")
					|| userName.equalsIgnoreCase("unRegister")) {
				return; // no cloud service for this user
			} else if (operation == 5) { // update_book_share_settings
				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("user_name", userName);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				intent.putExtra("share", share_note);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}

				startService(intent);
			} else if (operation == 7) { // query_book_share_settings
				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("user_name", userName);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}

				startService(intent);
			} else {
				boolean needUpNote = true;
				boolean needUpOldNote = true;
				boolean needUpBookmark = true;
				// For book types 51, 2 and 100 the note file is the _txt.ann one and the old note
				// file is the plain .ann; for other types both name the same file.
				String notePathName = userRootDir + "/note/" + ssId + ".ann";
				String oldNotePathName = notePathName;
				if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
					notePathName = userRootDir + "/note/" + ssId + "_txt.ann";
				}

				File noteFile = new File(notePathName);
				File oldNoteFile = new File(oldNotePathName);

				// Operation 1 records the hashes at book open; operations 2 and 3 compare against
				// them, so an unchanged file is sent with up_note or up_oldnote 0. The bookmark is
				// always flagged for upload.
				if (operation == 1) {
					if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
						notePathName = userRootDir + "/note/" + ssId
								+ "_txt.ann";
						if (oldNoteFile.exists()) {
							openBookOldNoteMd5 = getFileMd5(oldNoteFile
									.getAbsolutePath());
						}
					}

					if (noteFile.exists()) {
						openBookNoteMd5 = getFileMd5(noteFile.getAbsolutePath());
					}
				} else if (operation == 3 || operation == 2) {
					String noteMd5 = getFileMd5(noteFile.getAbsolutePath());

					// While openBookNoteMd5 is still null the comparison fails and the note is
					// uploaded.
					if ((noteMd5 != null)
							&& noteMd5.equalsIgnoreCase(openBookNoteMd5)) {
						needUpNote = false;
					}

					if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
						String oldNoteMd5 = getFileMd5(oldNoteFile
								.getAbsolutePath());

						if ((oldNoteMd5 != null)
								&& oldNoteMd5.equalsIgnoreCase(openBookOldNoteMd5)) {
							needUpOldNote = false;
						}
					}
				}

				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("user_name", userName);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("user_root_dir", userRootDir);
				intent.putExtra("operation", operation);
				intent.putExtra("up_note", needUpNote ? 1 : 0);
				intent.putExtra("up_bookmark", needUpBookmark ? 1 : 0);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}
				if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
					intent.putExtra("up_oldnote", needUpOldNote ? 1 : 0);
				}

				startService(intent);
			}
		}
	}

	/**
	 * The parser is rebuilt only when none exists or it is not loaded. Without an ssId the MD5 of
	 * the book path serves as the note file key.
	 */
	private void initNoteXmlParser() {
		// create note folder if it is not existed.
		String path = UsersUtil.getCurUserRootDir();
		String notePath = path + File.separator + "note";
		File noteFile = new File(notePath);

		if (!noteFile.exists()) {
			noteFile.mkdirs();
		}

		if (mNoteXmlParser == null || !mNoteXmlParser.isLoaded()) {
			String temSSid;

			if (ssId == null) {
				temSSid = Md5Util.strToMd5(mNoteContainer.mBookPath);
			} else {
				temSSid = ssId;
			}

			mNoteXmlParser = new NoteXmlParser(this, mNoteView, mNoteContainer,
					mNotePopViewContainer, temSSid);
			mNoteXmlParser.setHomeFolder(homeFolder);
			mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			nowUserNotePath = notePath + File.separator + temSSid
					+ ".ann";

			if (mBookType == 51 || mBookType == 2 || mBookType == 100)
				nowUserOldNotePath = nowUserNotePath;

			isMyNote = true;
			mNoteXmlParser.loadDom(nowUserNotePath);
			mNoteContainer.mXmlParser = mNoteXmlParser;

			// The opening hash is taken once, and never for public or unRegister users, matching
			// the users cloudUserData skips.
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String userName = UsersUtil.getCurUserName();

				if (!path.endsWith("/public")
						&& !userName.equalsIgnoreCase("unRegister")) {
					openBookNoteMd5 = getFileMd5(notePath + File.separator
							+ temSSid + ".ann");
				}
			}
		}
	}

	/**
	 * Uses the _txt.ann file and overwrites nowUserNotePath set by initNoteXmlParser.
	 */
	private void initPdfNoteXmlParser() {
		// create note folder if it is not existed.
		String path = UsersUtil.getCurUserRootDir();
		String notePath = path + File.separator + "note";
		File noteFile = new File(notePath);

		if (!noteFile.exists()) {
			noteFile.mkdirs();
		}

		if (mPdfNoteXmlParser == null || !mPdfNoteXmlParser.isLoaded()) {
			String temSSid;

			if (ssId == null) {
				temSSid = Md5Util.strToMd5(mBookPath);
			} else {
				temSSid = ssId;
			}

			mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView,
					temSSid);
			mPdfNoteXmlParser.setHomeFolder(homeFolder);
			mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);
			nowUserNotePath = notePath + File.separator + temSSid
					+ "_txt.ann";
			isMyNote = true;
			if (mPdfNoteView != null) {
				mPdfNoteView.setMyNote(isMyNote);
			}
			mPdfNoteXmlParser.loadDom(nowUserNotePath);

			// openBookNoteMd5 is shared with initNoteXmlParser; whichever runs first sets it, and
			// later calls keep that value.
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String userName = UsersUtil.getCurUserName();

				if (!path.endsWith("/public")
						&& !userName.equalsIgnoreCase("unRegister")) {
					openBookNoteMd5 = getFileMd5(notePath + File.separator
							+ temSSid + "_txt.ann");
				}
			}
		}
	}

}
