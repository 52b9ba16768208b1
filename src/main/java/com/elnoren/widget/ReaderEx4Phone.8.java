package com.elnoren.widget;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.core.HttpAsyncClient;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.bookCatelog;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.Util;
import com.elnoren.widget.readerex.ScreenParam;
import com.google.inject.Inject;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;

/**
 * Reader activity with two display paths: when mState is 1 pages go through mCurlView and
 * mBitmapProvider, when it is 0 or 2 through mReaderViewEx. Every navigation path checks mState to
 * pick one of them.
 */
public class ReaderEx4Phone<MainActivity> extends RoboActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
		ReaderViewActionListener, ScreenProvider {

	private ReaderViewEx mReaderViewEx;
	private CurlView mCurlView;
	private BitmapProvider mBitmapProvider;
	public Book metaData;
	@Inject
	private IBookDao bookDao;
	@Inject
	private IRecentBookDao recentBookDao;
	@Inject
	private HttpAsyncClientProvider httpClientProvider;
	private int mState;
	private RelativeLayout readExLayout;
	private NoteDrawView mNoteViewEp;
	private Panel bottomNotePanel;
	private TrianglePopWindow trianglePopWindow;
	private boolean showTwoPages;

	private PdfNoteView mPdfNoteView;
	private int mTotalPage;
	private boolean extraRead; // 提取阅读
	private SeekBar seekBarEp;

	public static int screenWidth;
	public static int screenHeight;
	private int mBookType;
	private String pdfCacheFile;
	private String ssId;
	private MuPDFCore mupdfCore;
	private int mReadType; // 1是网络资源，0是本地资源
	private int bookFromType; // 1是网络资源，0是本地资源
	private ReadNoteListManager readNoteListManager;
	private List<Map<String, Object>> oldNoteList;
	private int mReadMode = 0;
	private int startPage;
	private ScreenParam.EpubMarginParam epubMarginParam;
	private BitmapManager bmManager;

	private GridInputProcessorCurl mInputProcessorCurl;
	private int share_note;
	private boolean mViewNote = false;
	private EpubParser epubParser; 

	private int pointX ;//当前阅读进度在控件上得位置
	private int pointY ;
	private NotePopViewContainer mNotePopViewContainer;
	private NoteView mNoteView;
	private NoteXmlParser mNoteXmlParser;
	private NoteXmlParserPdf mPdfNoteXmlParser;
	private TextView readPageTip;
	private Handler noteHandler;

	private void setReadPageTips(int pageNum) {
		if (mBookType == 101 || mBookType == 102) {
			String s = getString(R.string.page_index, pageNum);
			bookCatelog cate = bmManager.getChapterInfoByPageNumber(pageNum, 1);
			if (cate != null) {
				String sTitle = cate.title;
				trianglePopWindow.setBookName(sTitle);
			}
			trianglePopWindow.setBookNo(s);
		}

	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch is not consumed and passes on to other handlers.
		event.getAction();
		return false;

	}



	private void setTouchPageTips(int progress) {
		
		
		trianglePopWindow.setReadMode(mReadMode);
		int x;
		if (mState != 1) {
			x = epubMarginParam.right;
		} else {
			x = mBitmapProvider.getBmpMarginRight() + epubMarginParam.right;
		}
		// Maps seek progress linearly onto the track between the side margins, with x on each
		// side. For example, width 480, x 20, progress 50 of max 100 gives 440*50/100+20 = 240.
		// Multiplying before dividing keeps integer precision. seekBarEp's max must be above zero
		// here.
		pointX = (screenWidth  - x*2)*progress / seekBarEp.getMax() + x;
		// Measured up from the screen bottom. A bottom margin of 100 gives (64/2+36) = 68, so
		// pointY is screenHeight-68.
		pointY =  screenHeight - ((epubMarginParam.bottom - 36) / 2 + 36);
		trianglePopWindow.setPoint(pointX, pointY);
		// Removing first keeps a single attachment and puts the popup on top; addView throws
		// IllegalStateException for a child that already has a parent.
		readExLayout.removeView(trianglePopWindow);
		readExLayout.addView(trianglePopWindow);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress is a zero-based offset from startPage. With startPage 1, progress 0 means page
		// 1.
		int pos = progress + startPage;
		if (mBookType == 101 || mBookType == 102) {
			if (fromUser) {
				setReadPageTips(pos);
				setTouchPageTips(progress);
			}
		} else {

			if (fromUser) {
				readPageTip.setText(new StringBuilder(String.valueOf(pos))
						.append("/").append(mTotalPage).toString());
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		// Only type 101 shows the tip when a drag starts, and only when there is more than one
		// step. onProgressChanged also covers type 102.
		if (mBookType == 101) {
			if (seekBar.getMax() > 1) {
				setReadPageTips(seekBarEp.getProgress() + startPage);
				setTouchPageTips(seekBarEp.getProgress());
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int x = seekBar.getProgress();
		if (mState == 0 || mState == 2) {
			mReaderViewEx.setDisplayedViewIndex(6,
					startPage + x);
		} else if (mState == 1) {
			if (mBitmapProvider.getOpenStates()) {
				mCurlView.gotoPage(6, startPage
						+ x, true, null,"stopTrackingTouch0");
			} else {
				mCurlView.gotoPage(6, startPage
						+ x, false, null,"stopTrackingTouch1");
			}
		}

		// Only types 101 and 102 ever add the popup, so only they remove it.
		if (mBookType == 101 || mBookType == 102) {
			readExLayout.removeView(trianglePopWindow);
		}
	}
	
	private HttpAsyncClient checksClient() {
        while (!httpClientProvider.isReady()) {
        }
        return httpClientProvider;
	}

	private void goPrevPage() {

			if (mState == 0 || mState == 2) {
					mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
					mReaderViewEx.moveToPrevious();
					mReaderViewEx.requestLayout();
			} else if (mState == 1) {
				if (!mInputProcessorCurl.getZoomGesture()) {
					if (mBookType != 101 && mBookType!=102) {
						// In curl mode the note popup is hidden for every type except 101 and 102.
						// Modes 0 and 2 always hide it.
						mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
					} 

					// Feeds the curl view a begin, tap, end and up sequence, in that order, like a
					// real touch. The tap is at a quarter of the width minus one and two thirds of
					// the height plus one. On 480x800 that is (119, 533), since 800/3 is truncated
					// to 266 before doubling.
					mCurlView.setTouchBegin(1, screenHeight);
					mCurlView.onSingleTapConfirmed(null, screenWidth / 4 - 1,
							screenHeight / 3 * 2 + 1);
					mCurlView
							.setTouchEnd(screenWidth / 4 - 1, screenHeight / 3
									* 2 + 1);
					mCurlView.actionUp(null);
				}
			}
	}

	private void goNextPage() {

			if (mState == 0 || mState == 2) {
					mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
					mReaderViewEx.moveToNext();
					mReaderViewEx.requestLayout();
			} else if (mState == 1) {
				if (!mInputProcessorCurl.getZoomGesture()) {
					if (mBookType != 101 && mBookType!=102) {
						mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
					}

					// Same sequence starting from the right edge. The tap x is 480/4*3-2 = 358 on
					// a 480-wide screen.
					mCurlView.setTouchBegin(screenWidth, screenHeight);
					mCurlView
							.onSingleTapConfirmed(null, screenWidth / 4 * 3
									- 2, screenHeight / 3 * 2 + 1);
					mCurlView.setTouchEnd(screenWidth / 4 * 3 - 2,
							screenHeight / 3 * 2 + 1);
					mCurlView.actionUp(null);
				}
			}
	}

	@Override
	public void onBackPressed() {
		// These steps run on every back press, even when the press only leaves a note mode below.
		// mupdfCore is nulled so a later press does not destroy it twice.
		File file1 = new File(ConstantModule.homeFolder, "pdzx_temp.epub");
		if (file1.exists()) {
			file1.delete();
		}
		if (mupdfCore != null) {
			mupdfCore.onDestroy();
		}
		mupdfCore = null;
		if (mReadType == 1) {
			stopDownload();
		}

		// Only one state is unwound per press, and the activity finishes only when no note state
		// is active. mNoteView must be set by now.
		if (mNoteView.mNoteStyle != 0) {
			noteCompleted();
		} else if (mPdfNoteView != null && mPdfNoteView.getMode() == 1) {
			mPdfNoteView.setMode(0);
			setInputProcessorNoteMode(false);
		} else if (mState == 1 && mInputProcessorCurl.getNoteMode() != 0) {
			cancelNoteMode();
		} else {
			// The cache is cleared before finishing, so the pdf object is released before its
			// files are deleted.
			deletePdfCache();
			super.onBackPressed();
		}
	}

	private void deletePdfCache() {
		// Applies only to types 51, 2 and 100 with a cache path. listFiles is not recursive, and
		// File.delete fails on a non-empty subdirectory.
		if ((mBookType == 51 ||mBookType == 2 ||mBookType == 100)
				&& pdfCacheFile != null) {
			if (bmManager != null) {
				bmManager.destroyPdfObj();
			}
			File pdfCache = new File(pdfCacheFile);
			File[] lists = pdfCache.listFiles();
			// listFiles() returns null when the cache directory does not exist
			if (lists != null) {
				for (File file : lists) {
					file.delete();
				}
			}
			return;
		}
	}

	/**
	 * The style is reset to 0 so the next back press falls through to the other branches. The save
	 * runs asynchronously after the view is already hidden.
	 */
	private void noteCompleted() {
		showNoteView(false);
		mNoteView.destoryOverlayBitmap();
		mNoteView.mNoteStyle = 0;
		mNoteView.clearExactModel();
		mNotePopViewContainer.setSelectedNote(null);
		mNoteXmlParser.asychronousSave(0);
	}

	private void stopDownload() {
		// Calls cancel every 5 ms until bmManager reports idle, blocking the calling thread
		// meanwhile. An interrupt is only logged and the loop goes on.
		while (true) {
			if (!bmManager.isWorking()) {
				break;
			}
			bmManager.cancel();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void showNoteView(boolean isShow) {
		if (isShow) {
			mNoteView.setVisibility(View.VISIBLE);
			viewToolBars(View.INVISIBLE, 0);
			bottomNotePanel.setVisibility(View.VISIBLE);
			bottomNotePanel.setOpen(true, true);
			bottomNotePanel.setOnPanelListener(null);
		} else {
			mNoteView.setVisibility(View.GONE);
			// Slides the panel down by its own full height over 400 ms. The panel is hidden and
			// closed only when the animation ends, so it stays visible while sliding; the toolbars
			// return at once.
			Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					bottomNotePanel.setVisibility(View.INVISIBLE);
					bottomNotePanel.setOpen(false, false);
				}
			});
			bottomNotePanel.startAnimation(anim);
			viewToolBars(View.VISIBLE, 0);
		}
	}

	private View getReadNoteListView() {
		// Built once. The oldNoteList snapshot is taken only at that first creation, while the
		// setters below are reapplied on every call.
		if (readNoteListManager == null) {
			readNoteListManager = new ReadNoteListManager(this,
					R.layout.pdg_book_note_list_popup, noteHandler,
					mNoteXmlParser);
			readNoteListManager.setPdfNoteXmlParser(mPdfNoteXmlParser);
			readNoteListManager.setNoteShared(share_note == 1);
			readNoteListManager.setBookType(mBookType);
			readNoteListManager.setPdfNoteView(mPdfNoteView);
			oldNoteList = new ArrayList<Map<String, Object>>();
			mNoteXmlParser.getNoteList(oldNoteList, null);
		}
		readNoteListManager.setReaderViewActionListener(this);
		readNoteListManager.setViewNote(mViewNote);
		StatWrapper.onAnnoList(this);
		cloudUserData(4);
		String userName = UsersUtil.getCurUserName();
		readNoteListManager.setUserName(userName);
		// The share button appears only for a non-empty name other than "unRegister", compared
		// case-insensitively.
		if (userName != null && userName.length() > 0
				&& !userName.equalsIgnoreCase("unRegister")) {
			readNoteListManager.showShareMyNoteButton(View.VISIBLE);
		} else {
			readNoteListManager.showShareMyNoteButton(View.GONE);
		}
		return readNoteListManager.getRootView();
	}

	private void gotoPage(int pageType, int pageNum) {
		int totalPage = bmManager.getCount();
		// The seek bar is updated before the view moves, using the current total page count.
		setSeekBar(pageType, pageNum, totalPage);
		if (mState == 0 || mState == 2) {
			mReaderViewEx.setDisplayedViewIndex(pageType, pageNum);
		} else if (mState == 1) {
			mCurlView.gotoPage(pageType, pageNum, false, null,"gotoPages");
		}
	}

	private void onSingleTapConfirmedCurl(MotionEvent e) {
		int verifyRect = mNoteViewEp.getSelectedHandle();
		if ((mBookType == 101||mBookType==102) && verifyRect == 0) {
			if (mInputProcessorCurl.getNoteMode() != 0) {
				cancelNoteMode();
			}
		}
	}

	private void onSingleTapConfirmed(MotionEvent e) {
		int verifyRect = mNoteViewEp.getSelectedHandle();
		if ((mBookType == 101 ||mBookType==102)&& verifyRect == 0) {
			if (mReaderViewEx.getNoteMode() != 0) {
				cancelNoteMode();
			}
		}
	}

	private void cancelNoteMode() {
		setInputProcessorNoteMode(false);
		mNoteViewEp.clearView();
		mNoteViewEp.setDrawNoteMode(false);
	}

	private void setInputProcessorNoteMode(boolean mode) {
		if (mState == 1) {
			// true maps to 1 and false to 0. Curl mode sets the input processor; otherwise
			// mReaderViewEx is set only when present.
			mInputProcessorCurl.setNoteMode(!mode ? 0
					: 1);
		} else if (mReaderViewEx != null) {
			mReaderViewEx.setNoteMode(!mode ? 0
					: 1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_mod, menu1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.book_detail) {
			showDialog(1);
		} else if (item.getItemId() == R.id.gotopage) {
			showDialog(2);
		} else {
			ret = false;
		}
		return ret;
	}

	private void SaveConfig(String mode, int i) {
		// Mode 0 is MODE_PRIVATE. commit writes synchronously and returns only after the value is
		// stored.
		SharedPreferences share = this.getSharedPreferences("ss_Config", 0);
		SharedPreferences.Editor edit = share.edit();
		edit.putInt(mode, i);
		edit.commit();
	}

	private int getConfig(String mode) {
		SharedPreferences share = this.getSharedPreferences("ss_Config", 0);
		return share.getInt(mode, 0);
	}

	private int getConfigOfKey(String mode) {
		// Defaults to -1 rather than 0, so an absent key can be told apart from a stored 0.
		return this.getSharedPreferences("ss_Config", 0).getInt(mode, -1);
	}

	private void setRecentRead(PageInfo pi) {
		// ssId must be a decimal integer, as Integer.valueOf throws NumberFormatException
		// otherwise.
		if (ssId == null) {
			Log.d("ReaderEx4Phone", "ssId is null! function return!");
			return;
		}
		Intent intent = getIntent();
		int fromType = intent.getIntExtra("fromType", 0);
		// extInfo stays empty unless fromType is 1 or 2. getStringExtra returns null when the
		// extra is absent.
		String extInfo = "";

		if (fromType == 2) {
			extInfo = intent.getStringExtra("extInfo");
		} else if (fromType == 1) {
			extInfo = intent.getStringExtra("bookProtocal");
		}
		Book book = new Book();
		book.ssid = Integer.valueOf(ssId);
		book.pageType = pi.pageType;
		book.pageNo = pi.pageNo;
		book.fromType = fromType;
		book.extInfo = extInfo;

		recentBookDao.insertOrUpdate(book);
		if (mBookType == 101 || mBookType == 102) {
			recentBookDao.updatePageNum(ssId, mTotalPage); // 更新阅读书籍的页数
		}
	}

	private void setEpubOutputSize() {
		Log.d("ReaderEx4Phone", "screenWidth:" + screenWidth + ";screenHeight:"
				+ screenHeight + ";mState:" + mState);
		// Half the width is used only for two-page display in curl mode.
		if (showTwoPages && mState == 1) {
			setEpubOutputSize(screenWidth / 2, screenHeight);
		} else {
			setEpubOutputSize(screenWidth, screenHeight);
		}
	}

	private void setEpubOutputSize(int w, int h) {
		if (epubParser != null) {
			int vWidth = w;
			int vHeight = h;
			if (mState == 0 || mState == 2) {
				int ileft = 0;
				vWidth = w - ileft;
			} else if (mState == 1) {

				// Margins come off both sides. Width 480 with right margin 20 gives 440.
				int iright = mBitmapProvider.getMarginRight();
				vWidth = w - iright * 2;

				int itop = mBitmapProvider.getMarginTop();
				vHeight = h - itop * 2;
			}
			epubParser.setOutputWidth(vWidth);
			epubParser.setOutputHeight(vHeight);
		}
	}

	EditText inputPageNo;
	private void viewBookInfo(View view) {
		File bookFile;
		if (ssId != null && ssId.length() >= 0) {
			int ssid = Integer.parseInt(ssId);
			TextView bkName = (TextView) view.findViewById(R.id.book_name_detail);
			TextView bkAuthor = (TextView) view.findViewById(R.id.author_detail);
			TextView bkPublisher = (TextView) view.findViewById(R.id.publisher_detail);
			TextView bkPublishDate = (TextView) view.findViewById(R.id.publish_date_detail);
			TextView bkPages = (TextView) view.findViewById(R.id.total_pages_detail);
			TextView bkBookType = (TextView) view.findViewById(R.id.book_type_detail);

			TextView bkFilePath = (TextView) view.findViewById(R.id.file_path_detail);

			if (extraRead) {
				if (metaData != null) {
					bkName.setText(metaData.getTitle());
					bkAuthor.setText(metaData.getAuthor());
					bkPublisher.setText(metaData.getPublisher());
					bkPublishDate.setText(metaData.getPublishdate());
					int pageNum = metaData.getPageNum();
					// A stored page count of 0 falls back to the count known to this reader.
					if (pageNum == 0) {
						pageNum = mTotalPage;
					}
					bkPages.setText(String.valueOf(pageNum));
				}
			} else {
					Book book = bookDao.get(ssid, SqliteBookDao.BOOK_INFO_MAPPER);
					bookFile = Util.getBookFile(book);
					bkName.setText(book.getTitle());
					bkAuthor.setText(book.getAuthor());
					bkPublisher.setText(book.getPublisher());
					bkPublishDate.setText(book.getPublishdate());
					int pageNum = book.getPageNum();
					if (pageNum == 0) {
						pageNum = mTotalPage;
					}
					bkPages.setText(String.valueOf(pageNum));
				switch (book.bookType) {

				case 0:
					bkBookType.setText("pdz");
					break;
				case 1:
					bkBookType.setText("epub");
					break;
				case 2:
					bkBookType.setText("pdf");
					break;
				case 3:
					bkBookType.setText("pdg");
					break;
				default:
					break;

				}
				// Network books always show "pdg" and the online label in place of a file path.
				if (bookFromType == 1) {
					bkBookType.setText("pdg");
					bkFilePath.setText(getString(R.string.read_online));
				} else {
					bkFilePath.setText(bookFile.getAbsolutePath());
				}
			}
		}
	}
	
	@Override
    @Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		
		switch (id) {
			case 2:
				int curPage;
				// Prefills the current page from whichever view is active and puts the cursor
				// after the text.
				if (mState == 1) {
					curPage = mBitmapProvider.getCurrentPageNo();
				} else {
					curPage = mReaderViewEx.getCurrentPageNo();
				}
				String strCurPage = String.valueOf(curPage);
				inputPageNo.setText(strCurPage);
				inputPageNo.setSelection(strCurPage.length());
				break;
		}

		super.onPrepareDialog(id, dialog, args);
	}


}
