package com.elnoren.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.core.util.StringUtil;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.Util;
import com.google.inject.Inject;
import java.util.ArrayList;

import roboguice.activity.RoboActivity;

/**
 * This activity shows a book and routes touch, zoom, note and toolbar callbacks to either
 * mReaderViewEx (modes 0 and 2) or the curl view (mode 1).
 */
public class ReaderEx4Phone<MainActivity> extends RoboActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener,
		ScreenProvider {

	@Inject
	private IBookDao bookDao;

	private ReaderViewEx mReaderViewEx;
	private ImageButton bookmarksButton;

	private ContentResolver c;
	EditText inputPageNo;
	private int startPage;

	private boolean mPause;// 暂停

	private boolean toolBarView;
	private int mState;

	private boolean showTwoPages = false;

	private String ssId;
	private int mTotalPage;

	// 滑屏翻页
	private CurlView mCurlView;
	private GridInputProcessorCurl mInputProcessorCurl;
	private BitmapProvider mBitmapProvider;
	private BitmapManager bmManager;

	// 屏幕亮度调节
	private View lightnessView;

	private NoteContainer mNoteContainer;
	private NoteDrawView mNoteViewEp;
	private int mBookType;
	private boolean mPageModeChanged;
	private boolean mStopPreWait;
	private int mAlpha;// 亮度
	private int share_note;

	private boolean isMyNote;
	private boolean mViewNote;// 是否显示标注
	private BookmarkMgrEx bookmarkMgr;
	private String extraUserName;
	private String extraCloudSvr;
	private int mScreenCloseMode;
	private int mZoomFontState;
	private int oldScreenTimeout;
	private PdfNoteView mPdfNoteView;

	private int mReadMode;
	private boolean mReadModeChanged;

	private int mExtraPageType;
	private int mExtraPageNo;

	private final BookLoadStateHandler bookLoadStateHandler;
	TextWatcher mTextWatcher;

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 2:

			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.goto_page, null);
			TextView pageTip = (TextView) textEntryView
					.findViewById(R.id.page_tip);
			String strPageTip = this.getString(R.string.page_no_range);
			strPageTip = strPageTip.replace("{1}", startPage + "-"
					+ mTotalPage);
			pageTip.setText(strPageTip);
			inputPageNo = (EditText) textEntryView.findViewById(R.id.page_no);
			inputPageNo.addTextChangedListener(mTextWatcher);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.goto_page_title).setView(textEntryView)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// 这里处理跳转页面逻辑
									Editable et = inputPageNo.getText();
									if (et != null) {
										String pageno = et.toString().trim();
										if (pageno != null && pageno.length() > 0) {
											int pageNo = Integer
													.parseInt(pageno);
											// The accepted range is inclusive at both ends and
											// matches the startPage-mTotalPage text shown in the
											// tip.
											if (pageNo <= mTotalPage
													&& pageNo >= startPage) {
												// Page modes 0 and 2 go through mReaderViewEx; any
												// other mode jumps through the curl view.
												if (mState == 0 || mState == 2) {
													mReaderViewEx
															.setDisplayedViewIndex(
																	6,
																	pageNo);
												} else {
													BookPagesInfo bpi = null;
													mCurlView
															.gotoPage(
																	6,
																	pageNo,
																	false,
																	bpi,
																	"DIALOG_GOTO_PAGE");
												}
											} else
												Toast.makeText(
														ReaderEx4Phone.this,
														getString(R.string.input_page_no_error),
														Toast.LENGTH_SHORT)
														.show();
										}
									}

								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing, just quit.
								}
							}).create();
			break;
		case 1:
			LayoutInflater factory_detail = LayoutInflater.from(this);
			View detailView = factory_detail.inflate(R.layout.book_info_detail,
					null);
			viewBookInfo(detailView);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.book_detail_title).setView(detailView)
					.setPositiveButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		return dialog;
	}

	@Override
	public int onActionZoom(int zoom) {
		if (mState == 1) {
			if (zoom == 1) {
				bookFontZoomIn();
			} else if (zoom == 0) {
				bookFontZoomOut();
			}
		} else {
			if (mBookType == 101 || mBookType == 102) {
				// The flag is set before the 110 ms sleep so work that checks mStopPreWait can
				// stop before the page count is reset and recalculated.
				mStopPreWait = true;
				try {
					Thread.sleep(110);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mReaderViewEx.setDoneCalculatingPages(false);
				int ret = mReaderViewEx.zoomEpub(zoom);
				// showZoomFontHint takes -1 for zoom out, so 0 is remapped after zoomEpub has
				// already received the original value.
				if (zoom == 0) {
					zoom = -1;
				}
				showZoomFontHint(zoom, ret);
				loadTotalPageThread();
				mReaderViewEx.resetDisplayedViewIndex();
			}
		}
		return 0;
	}

	// 重建读书的Activity
	private void rebuildReaderExActivity() {

		// The default bookmark is saved only while not paused, before the bitmap provider and
		// parser are torn down.
		if (!mPause) {
			setDefaultBookmark();
		}
		// 废弃BitmapProvider
		destroyBitmapProvider();
		closeEpubParser();

		// 打开Activity
		mPageModeChanged = true;
		// The extras are read from this activity's intent before finish(), because the new
		// activity is built from them.
		Intent intentParent = getIntent();
		Book bookInfo = (Book) intentParent.getSerializableExtra("bookInfo");
		PathResponse pr = null;
		if (bookInfo != null && bookInfo.fromType == 1) {
			pr = (PathResponse) intentParent.getSerializableExtra("resdata");
		}
		finish();
		if (bookInfo != null) {
			// A book with fromType 1 is reopened only when its "resdata" extra exists; otherwise
			// nothing is relaunched after finish().
			if (bookInfo.fromType == 1) {
				if (pr != null) {
					gotoBookReader(bookInfo.getBookProtocol(), pr);
				}
			} else {
				Intent intent = Util.getOpenIntent(ReaderEx4Phone.this, bookInfo);
				if (intent != null && bookInfo != null) {
					// Only books whose bookType is not 1 get the status bar offset.
					if (bookInfo.bookType != 1) {
						Rect frame = new Rect();
						this.getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);
						intent.putExtra("statustop", frame.top);
					}
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
					intent.putExtra("page_type", mExtraPageType);
					intent.putExtra("page_no", mExtraPageNo);
					startActivity(intent);
					overridePendingTransition(R.anim.reaeviewfadein,
							R.anim.readviewfadeout);

				}
			}
		}
	}


	private void gotoBookReader(String bookUrl, PathResponse resData) {
		Book book = new Book();
		book.ssid = StringUtil.parseInt(resData.getSSId());
		// The book is stored only when its ssid is not already known; the launch fields below are
		// set either way.
		if (!bookDao.exist(book.ssid)) {
			book.title = resData.getBookName();
			book.author = resData.getAuthor();
			book.publisher = resData.getPublisher();
			book.publishdate = resData.getPublishDate();
			book.pageNum = resData.getPages();
			bookDao.insertIfNotExist(book);
		}
		book.fromType = 1;
		book.extInfo = bookUrl;
		Intent intent = new Intent(this, ReaderEx4Phone.class);
		// NEW_TASK is added because this is called right after finish() on the current activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putInt("readtype", 1);
		bundle.putSerializable("resdata", resData);
		bundle.putInt("ssid", book.ssid);
		intent.putExtras(bundle);
		intent.putExtra("fromType", 1);
		intent.putExtra("bookProtocal", bookUrl);
		intent.putExtra("bookInfo", book);

		Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		intent.putExtra("statustop", frame.top);

		startActivity(intent);
	}

	// 显示字体缩放状态
	private void showZoomFontHint(int type, int state) {
		// A state of -1 means the size limit was reached. mZoomFontState becomes 1 or -1 at a
		// limit and 100 or -100 otherwise, and is later handed to the settings popup to enable the
		// zoom buttons.
		if (state == -1) {
			if (type == 1) {
				mZoomFontState = 1;
				showHintMessage(getResources().getString(
						R.string.font_zoom_maximum));
			} else if (type == -1) {
				mZoomFontState = -1;
				showHintMessage(getResources().getString(
						R.string.font_zoom_minimum));
			}
		} else {
			if (type > 0) {
				mZoomFontState = 100;
				showHintMessage(getResources()
						.getString(R.string.font_zoom_in));
			} else if (type < 0) {
				mZoomFontState = -100;
				showHintMessage(getResources().getString(
						R.string.font_zoom_out));
			}
		}
	}

	private void shareMyNote(int share) {
		StatWrapper.onShareAnno(this);

		share_note = share;
		cloudUserData(5);// 分享
	}

	private void clearPdfNoteList() {
		// Note lists exist only for book types 51, 2 and 100 and only once mPdfNoteView is set.
		if ((mBookType == 51
				|| mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null) {
			mPdfNoteView.clearList();
		}
	}

	private void updatePdfNoteView(int pageType, int pageNum, boolean isClear) {
		if (isClear) {
			clearPdfNoteList();
		}
		// 给pdf标注传值。
		if ((mBookType == 51
				|| mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null) {
			mPdfNoteView.update(pageType, pageNum);
		}
	}

	@Override
	public void onPageChanged(int pageType, int pageNum) {
		setSeekBar(pageType, pageNum, mTotalPage);
		notifyNotePageChanged(pageType, pageNum);

		boolean hasBookmark = hasBookmark(pageType, pageNum);
		setBookmarkBtnImage(hasBookmark);
	}

	private void notifyNotePageChanged(int pageType, int pageNum) {
		if (mNoteContainer != null) {
			mNoteContainer.notifyPageChanged(pageNum, pageType, mState);

		}
		if (mPdfNoteView != null) {
			// 当前页码。 标注笔记要用的。
			mPdfNoteView.setCurrentPageTypeInfo(pageType, pageNum);

		}
	}

	private PageInfo getCurPageInfo() {
		PageInfo pi = null;
		// This returns null for modes other than 0, 1 and 2, and in mode 1 before a bitmap
		// provider exists.
		if (mState == 0 || mState == 2) {
			pi = mReaderViewEx.getCurPageInfo();
		} else if (mState == 1) {
			if (mBitmapProvider != null) {
				pi = mBitmapProvider.getCurPageInfo();
			}
		}
		return pi;
	}

	private boolean hasBookmark(int pageType, int pageNum) {
		// Without an ssId there is no book key, so no page counts as bookmarked.
		if (ssId == null)
			return false;
		return bookmarkMgr.existBookMarkInPage(Integer.valueOf(ssId), pageType,
				pageNum);
	}

	private void setBookmarkBtnImage(boolean added) {
		// Book types 101 and 102 never change the bookmark button image.
		if (mBookType != 101
				&& mBookType != 102) {
			if (added) {
				bookmarksButton.setImageResource(R.drawable.pdg_bookmark_added);
			} else {
				bookmarksButton.setImageResource(R.drawable.pdg_bookmark_add);
			}
		}
	}

	@Override
	public boolean onActionMove(MotionEvent e) {
		boolean ret = false;
		// 是笔记标签，不传给下层
		if (mPdfNoteView != null && mPdfNoteView.getMode() == 1 &&
				mPdfNoteView.moveNoteTag(e.getX(), e.getY())) {
			ret = true;
		} else {
			if (mPdfNoteView != null && mPdfNoteView.getMode() == 0) {
				mPdfNoteView.onTouchmove(e);
			}

			if (mState == 1
					&& (mBookType == 101 || mBookType == 102)) {
				if (mInputProcessorCurl.getNoteMode() == 1) {
					mNoteViewEp.onTouchMove(e);
				}
			}
		}
		return ret;
	}

	@Override
	public boolean onActionUp(MotionEvent e) {
		if (mPdfNoteView != null) {
			if (mPdfNoteView.getMode() == 1 && !mPdfNoteView.isExactTraceModel) {
				mPdfNoteView.onTouchUp(e);
			} else if (mPdfNoteView.isExactTraceModel) {
				mPdfNoteView.touchUp(e);
			}
			
		}

		if (mBookType == 101
				|| mBookType == 102) {
			if (mState == 1 && mInputProcessorCurl.getNoteMode() != 0) {
				mNoteViewEp.onNoteModeTouchUp(e);
			} else if (mReaderViewEx.getNoteMode() != 0) {
				mNoteViewEp.onNoteModeTouchUp(e);
			}

		} 
		// This always returns false, so the up event still reaches the views below.
		return false;
	}

	@Override
	public boolean onActionSingleTapUp(MotionEvent e) {
		boolean ret = false;
		if (mPdfNoteView != null && mPdfNoteView.onSingleTapConfirmed(e)) {
			ret = true;
			// 点住笔记标签。
		} else {

			if (mState == 1
					&& (mBookType == 51
							|| mBookType == 2 || mBookType == 100)
					&& mPdfNoteView != null) {
				setInputProcessorNoteMode(false);
			}

			if (mBookType == 101
					|| mBookType == 102) {
				// Only taps on a note tag and taps in book types 101 and 102 report the event as
				// consumed.
				ret = true;
				if (mState == 1) {
					onSingleTapConfirmedCurl(e);
				} else {
					onSingleTapConfirmed(e);
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public boolean onActionLongPress(MotionEvent e) {
		boolean ret = false;
		if ((mBookType == 51
				|| mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null && !showTwoPages) {
			if (!isMyNote) {
				Toast.makeText(this, R.string.switch_note_tip,
						Toast.LENGTH_SHORT).show();
			} else if (!mViewNote) {// 是否是显示笔记状态
				Toast.makeText(this, R.string.view_note_tip,
						Toast.LENGTH_SHORT).show();
			} else {
				setInputProcessorNoteMode(true);
				// 长按记录笔记起始点，用于设置默认值。
				mPdfNoteView.mStartX = (int) e.getX();
				mPdfNoteView.mStartY = (int) e.getY();
				// Start and end points are the press point, so a new note begins at zero size.
				mPdfNoteView.mEndX = mPdfNoteView.mStartX;
				mPdfNoteView.mEndY = mPdfNoteView.mStartY;
				// 长按的时候，确定是否在起始点坐标轴范围内，如果是则直接跳到修改标注的状态。
				if (mPdfNoteView.pointInStartNoteTag(e.getX(), e.getY())) {
					mPdfNoteView.isExactTraceModel = false;
					mPdfNoteView.setMode(1);
				} else {
					// 长按后截图。
					mPdfNoteView.getbmp();
				}
			}
			ret = true;
		} else if (mBookType == 101
				|| mBookType == 102) {
			onLongPressEpub(e);
			ret = true;
		}
		return ret;
	}

	private void onLongPressEpub(MotionEvent e) {
	}

	@Override
	public boolean isTouchNoteTag(MotionEvent e, int state) {
		boolean rtValue = false;
		if (state == 0 && mPdfNoteView != null) {
			rtValue = mPdfNoteView.isTouchTag(e.getX(), e.getY());
		}

		return rtValue;
	}

	@Override
	public void onActionViewToolBar(int visible) {
		// A value of -1 toggles the toolbars; any other value is used as the visibility.
		if (visible == -1) {
			viewToolBar();
		} else {
			viewToolBars(visible, 0);
		}
	}

	@Override
	public void onActionHideToolBar() {
		if (toolBarView) {
			toolBarView = false;
			viewTopToolBar(View.INVISIBLE);
			viewBottomToolBar(View.INVISIBLE);
		}
	}

	@Override
	public void onActionViewLightnessBar(int visible) {

	}

	@Override
	public void onActionShowHint(int type, int state, String hint) {
		if (type == 0) {
			showHintMessage(hint);
		} else if (type == 2) {
			showHintMessage(getResources().getString(R.string.read_tip_endpage));
		} else {
			showZoomFontHint(type, state);
		}
	}

	@Override
	public void onActionViewRefresh() {
		sendOnDrawMessage();
	}

	@Override
	public void onActionViewLoading(int visible) {
		sendMessageLoading(visible);
	}

	@Override
	public void onActionViewGotoPageDialog(int left, int top) {
		showDialog(2);
	}

	@Override
	public void onActionPageInfoChange(int pageType, int pageNum,
			int totalPage) {
		// This posts what 102 with pageNum in arg1, totalPage in arg2 and the boxed pageType in
		// obj, so the UI updates on the handler's thread rather than the caller's.
		bookLoadStateHandler
				.obtainMessage(102, pageNum, totalPage, pageType).sendToTarget();
	}

	@Override
	public void onActionGotoPage(int state, int n) {
		gotoPage(state, n);
	}

	@Override
	public void onActionAfterZoomFont() {
		// Drawing and draw messages are turned off before the page count is recalculated after a
		// font zoom.
		mBitmapProvider.setDrawCurrentPageStates(false);
		mBitmapProvider.setSendDrawMessageStates(false);
		mStopPreWait = true;
		mBitmapProvider.sleepTime(100);
		loadTotalPageThread();
	}

	@Override
	public void onActionRefreshNotePosition(int initWidth, int initHeight) {
		// Note sizes follow the curl zoom: a 600 by 800 page at zoom 1.5 gives 900 by 1200.
		float zoom = mCurlView.getZoomValue();
		onImgInfoChange(mCurlView.getMarginLeft(initWidth),
				mCurlView.getMarginTop(initHeight), initWidth * zoom,
				initHeight * zoom, zoom);
	}

	@Override
	public void onActionZoomPageEnd(boolean end) {
		if (mInputProcessorCurl != null) {
			mInputProcessorCurl.setScaleEnd(end);
		}
	}

	@Override
	public void onActionNoteModeChange(boolean mode) {
		// When a curl input processor exists it takes the mode and mReaderViewEx is left
		// unchanged.
		if (mInputProcessorCurl != null) {
			mInputProcessorCurl.setNoteMode(mode ? 1 : 0);
		} else if (mReaderViewEx != null) {
			mReaderViewEx.setNoteMode(mode ? 1 : 0);
		}
	}

	@Override
	public void onImgInfoChange(int left, int top, float width,
			float height, float scale) {
		// PdfNote
		if (mNoteContainer != null) {
			if (mState == 0 || mState == 2) {
				mNoteContainer.setImgInfo(left, top, width, height, scale);
			} else {
				// 通过 handler 把当前屏幕位置和缩放交给笔记容器
				Message msgXY = mNoteContainer.mHandler.obtainMessage();
				msgXY.what = 1;
				// The receiver reads these by position, so the order is left, top, scale, width,
				// height, not the order of the parameters.
				ArrayList<Object> aList = new ArrayList<Object>();
				aList.add(left);
				aList.add(top);
				aList.add(scale);
				aList.add(width);
				aList.add(height);
				msgXY.obj = aList;
				msgXY.sendToTarget();
			}
		}

		if (mPdfNoteView != null) {
			mPdfNoteView.setImgInfo( (int)width, (int)height);
			
			//given image position changed left,top
			Message msgPos = bookLoadStateHandler.obtainMessage(108, left, top);
			msgPos.sendToTarget();
		}
	}

	@Override
	public void onUpdatePdfNote(int pageType, int pageNum) {
		updatePdfNoteView(pageType, pageNum, true);
	}

	@Override
	public void onClearPdfNote(int pageType, int pageNum) {
		clearPdfNoteList();
	}

	private void showReadSettingsView(View v) {

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(R.layout.popup_sub, null);
		ReadSettingsPopupWindow rw = new ReadSettingsPopupWindow(this, v,
				popupView);
		rw.setReaderViewActionListener(this);
		rw.changeBackground(mReadMode);
		rw.setReadMode(mReadMode);
		rw.setPageMode(mState);
		rw.setLightnessValue(mAlpha);
		rw.setScreenCloseMode(mScreenCloseMode);
		rw.setZoomBtnEnable(mZoomFontState);
		rw.initViews();
		if (mBookType != 101
				&& mBookType != 102) {
			rw.viewTextSizeView(0);
		}
		rw.show();

	}

	@Override
	public void onScreenCloseModeChange(int scMode) {
		SaveConfig("ScreenCloseMode", scMode);
		mScreenCloseMode = scMode;
		if (scMode != 0) {
			int screenTimeout = -1;
			switch (scMode) {
			case 1:
				screenTimeout = 300000;
				break;
			case 2:
				screenTimeout = 600000;
				break;
			case 3:
				screenTimeout = 1800000;
				break;
			case 100:
				screenTimeout = -1;
				break;
			}
			// The system timeout is written only when a positive previous timeout was recorded.
			// Modes 1, 2 and 3 map to 5, 10 and 30 minutes in milliseconds; mode 100 and any
			// unlisted mode write -1.
			if (oldScreenTimeout > 0) {
				if (!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT,
						screenTimeout)) {
					Log.d("ReaderEx4Phone", "Error reseting screen timeout");
				}
			}
		} else {
			// Mode 0 puts back the timeout recorded before reading started, so the reader's
			// setting does not outlive it.
			if (oldScreenTimeout > 0) {
				if (!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT,
						oldScreenTimeout)) {
					Log.d("ReaderEx4Phone", "Error reseting screen timeout");
				}
			}
		}
	}

	@Override
	public void onPageModeChange(int pageMode) {
		// Book types 101 and 102 keep their page mode under a separate key from other books.
		if (mBookType == 101
				|| mBookType == 102) {
			SaveConfig("ReadModeEp", pageMode);
		} else {
			SaveConfig("ReadMode", pageMode);
		}
		// A page mode change takes effect only by rebuilding the activity.
		rebuildReaderExActivity();
	}
	
	@Override
	public void onReadModeChange(int readMode) {
		int cfgMode = getConfig("ReadModeDayNight");
		// Nothing happens when the requested mode equals the stored one, so repeating a choice
		// does not redraw.
		if (cfgMode != readMode) {
			SaveConfig("ReadModeDayNight", readMode);
			mReadModeChanged = true;
			mReadMode = readMode;
			setTopButtonMargins(readMode);
						
			setReadModeDayOrNight(readMode);
			if (readMode == 0) {
				bmManager.setReadMode(mReadMode);
				mReaderViewEx.setReadMode(mReadMode);
				changeToNormal();
				// In page modes 0 and 2 the child views are dropped and the index reset so pages
				// redraw in the new colours.
				if (mState == 0 || mState == 2) {
					mReaderViewEx.removeAllChildrenView();
					mReaderViewEx.resetDisplayedViewIndex();
				}
			} else if (readMode == 1) {		
				bmManager.setReadMode(mReadMode);
				mReaderViewEx.setReadMode(mReadMode);
				changeToNight();
				if (mState == 0 || mState == 2) {
					mReaderViewEx.removeAllChildrenView();
					mReaderViewEx.resetDisplayedViewIndex();
				}
			}
			// In curl mode the side bitmap and cached pages are rebuilt for the new mode.
			if (mState == 1) {
				setBookSideBitmap(readMode);
				mCurlView.updateBackground();
				mBitmapProvider.reloadAllCachePages();
			}
		}
	}
	
	@Override
	public void onLightnessValueChange(int progress) {
		// The overlay alpha runs opposite to the slider: progress 0 gives alpha 200 (darkest),
		// progress 150 gives 50, progress 200 gives 0. Only the end of a drag persists it, through
		// onLightnessChangeEnd.
		mAlpha = 200 - progress;
		lightnessView.getBackground().setAlpha(mAlpha);
		lightnessView.invalidate();
	}

	@Override
	public void onLightnessChangeEnd() {
		SaveConfig("Alpha", mAlpha);
	}
}
