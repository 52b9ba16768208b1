package com.elnoren.widget;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.CurPageNotes;
import com.elnoren.reader.document.NoteInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.readerex.R;
import java.io.File;
import java.io.FilenameFilter;

import roboguice.activity.RoboActivity;

public class ReaderEx<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener, ScreenProvider {

	private ImageButton bookmarksButton;

	private ImageButton categoryButton;

	private LinearLayout toolBarTop;

	private int mScreenType;
	private TextView readPageTip;

	/**
	 * Static, so every instance shares it. Touch handling halves it to find the page boundary.
	 */
	public static int screenWidth;

	private int share_note;

	protected String nowUserNotePath;
	protected String nowUserOldNotePath;
	private boolean isMyNote;

	protected ReaderViewEx mReaderViewEx;

	private SeekBar seekBar;
	private TextView textBookName;
	private SeekBar seekBarNight;
	private RelativeLayout toolBarBottom_bg;
	private RelativeLayout mReadBackgroundLayout;

	// Read Setting Menu
	private ImageButton mReadSettingsBtn;

	private PdfNoteView mPdfNoteView;
	private ImageButton mNoteLiberalBtn;
	private ImageButton mNoteLineBtn;
	private ImageButton mNoteRectBtn;
	private ImageButton mNoteHighLtBtn;
	private ImageButton mNoteTagBtn;
	private ImageButton mNoteUndoBtn;
	private ImageButton mNoteCloseBtn;
	private ImageButton mNoteListBtn;
	private NoteListPopupWindow mNoteListPopupWindow;
	private RelativeLayout mNoteToolsBar;

	private CurlView mCurlView;
	protected BitmapProvider mBitmapProvider;
	private GridInputProcessorCurl mInputProcessorCurl;

	private ImageButton mNoteActvBtn;

	protected NoteXmlParser mNoteXmlParser;
	private NoteXmlParserEpub mEpubNoteXmlParser;
	private BitmapManager bmManager;
	private NoteDrawView mNoteViewEp;

	protected int mState;
	private int mBookType;
	private LinearLayout mNoteLinePaint;
	private LinearLayout mNoteColorPaint;

	private ImageButton prevPageButton;
	private ImageButton nextPageButton;

	private boolean isShowGotopageItem;

	private int mReadMode;

	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Any exception from a button action is logged and swallowed, so one failed click does
			// not end the activity.
			try {
				if (v.getId() == R.id.go_bookmarks_button) {
					ShowBookmarks(v);
				} else if (v.getId() == R.id.go_category_button) {
					ShowCatalog(v);
				} else if (v.getId() == R.id.read_page_tip) {
					showDialog(2);
				} else if (v.getId() == R.id.btn_prev) {
					goPrevPage();
				} else if (v.getId() == R.id.btn_next) {
					goNextPage();
				}
			} catch (Exception ex) {
				Log.e("ReaderEx", ex.toString());
			}
		}
	}

	private boolean showTwoPages;

	private void changeToNormal() {
		mPdfNoteView.setReadMode(mReadMode);
		// For book types 101 and 102 in any state other than 0, 1 or 2, normal styling is applied
		// only when mScreenType is 101. Otherwise nothing is restyled.
		if (mBookType == 101 || mBookType == 102) {
			if (mState == 1 || mState == 0 || mState == 2) {
				normalMode();
			} else {
				if (mScreenType == 101) {
					normalMode();
				}
			}
		} else {
			normalMode();
		}
	}

	private void nightMode() {
		mReadBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.read_mode_night_bg));

		// Book types 101 and 102 keep their toolbar and page-button images. Only other types get
		// the night drawables.
		if (mBookType == 101 || mBookType == 102) {

		} else {
			categoryButton.setImageResource(R.drawable.go_category_night);
			bookmarksButton.setImageResource(R.drawable.bookmarks_list_night);
			mReadSettingsBtn.setImageResource(R.drawable.read_settings_btn_night);
			mNoteListBtn.setImageResource(R.drawable.note_list_night);
			mNoteActvBtn.setImageResource(R.drawable.note_open_night);

			toolBarTop.setBackgroundResource(R.drawable.reader_toolbar_bg_night);
			toolBarBottom_bg.setBackgroundResource(R.drawable.reader_toolbar_bg_bottom_night);

			prevPageButton.setImageResource(R.drawable.reader_view_prev_night);
			nextPageButton.setImageResource(R.drawable.reader_view_next_night);
		}

		if (mBookType == 101 || mBookType == 102) {

			// In states 0, 1 and 2 the seek bar and bottom bar are set through helpers, where 1
			// means night and 0 means normal.
			if (mState == 1 || mState == 0 || mState == 2) {
				setSeekBarVisble(1);
				setBottomBarStyle(1);
			} else {
				seekBarNight.setVisibility(View.VISIBLE);
				seekBar.setVisibility(View.GONE);
			}
		} else {
			seekBarNight.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.GONE);
		}

		mNoteToolsBar.setBackgroundResource(R.drawable.reader_toolbar_bg_night);

		mNoteLiberalBtn.setImageResource(R.drawable.note_freeline_night);
		mNoteLineBtn.setImageResource(R.drawable.note_line_night);
		mNoteHighLtBtn.setImageResource(R.drawable.note_highlt_night);
		mNoteRectBtn.setImageResource(R.drawable.note_rect_night);
		mNoteTagBtn.setImageResource(R.drawable.note_tag_night);

		int txtColor = getResources().getColor(R.color.night_mode_text_color);
		textBookName.setTextColor(txtColor);
		mNoteUndoBtn.setImageResource(R.drawable.note_undo_night);
		mNoteCloseBtn.setImageResource(R.drawable.note_retn_night);

		mNoteLinePaint.setBackgroundResource(R.drawable.note_clr_bg_night);
		mNoteColorPaint.setBackgroundResource(R.drawable.note_clr_bg_night);

		readPageTip.setBackgroundResource(R.drawable.btn_normal_bg_night);
		readPageTip.setTextColor(txtColor);
	}

	private void normalMode() {
		mReadBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.read_mode_normal_bg));

		if (mBookType == 101 || mBookType == 102) {

		} else {
			categoryButton.setImageResource(R.drawable.go_category);
			bookmarksButton.setImageResource(R.drawable.bookmarks_list);
			mReadSettingsBtn.setImageResource(R.drawable.read_settings_btn);
			mNoteListBtn.setImageResource(R.drawable.note_list);
			mNoteActvBtn.setImageResource(R.drawable.note_open);

			toolBarTop.setBackgroundResource(R.drawable.reader_toolbar_bg);
			toolBarBottom_bg.setBackgroundResource(R.drawable.reader_toolbar_bg_bottom);

			prevPageButton.setImageResource(R.drawable.reader_view_prev);
			nextPageButton.setImageResource(R.drawable.reader_view_next);
		}

		if (mBookType == 101 || mBookType == 102) {
			if (mState == 1 || mState == 0 || mState == 2) {
				setSeekBarVisble(0);
				setBottomBarStyle(0);
			} else {
				seekBarNight.setVisibility(View.GONE);
				seekBar.setVisibility(View.VISIBLE);
			}
		} else {
			seekBarNight.setVisibility(View.GONE);
			seekBar.setVisibility(View.VISIBLE);
		}

		mNoteToolsBar.setBackgroundResource(R.drawable.reader_toolbar_bg);

		mNoteLiberalBtn.setImageResource(R.drawable.note_freeline);
		mNoteLineBtn.setImageResource(R.drawable.note_line);
		mNoteHighLtBtn.setImageResource(R.drawable.note_highlt);
		mNoteRectBtn.setImageResource(R.drawable.note_rect);
		mNoteTagBtn.setImageResource(R.drawable.note_tag);

		int txtColor = getResources().getColor(R.color.read_set_text_color);
		textBookName.setTextColor(txtColor);
		mNoteUndoBtn.setImageResource(R.drawable.note_undo);
		mNoteCloseBtn.setImageResource(R.drawable.note_retn);

		mNoteLinePaint.setBackgroundResource(R.drawable.note_clr_bg);
		mNoteColorPaint.setBackgroundResource(R.drawable.note_clr_bg);

		readPageTip.setBackgroundResource(R.drawable.btn_normal_bg);
		readPageTip.setTextColor(getResources().getColor(R.color.page_tip_text_color));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Visibility is set again each time the menu is prepared. The menu must contain
		// R.id.gotopage.
		if (!isShowGotopageItem) {
			MenuItem gotopage = menu.findItem(R.id.gotopage);
			gotopage.setVisible(false);
		} else {
			MenuItem gotopage = menu.findItem(R.id.gotopage);
			gotopage.setVisible(true);
		}
		return true;
	}

	public NoteXmlParser getNoteXmlParser() {
		return mNoteXmlParser;
	}

	@Override
	public Bitmap getScreenBitmap() {
		return mCurlView.getViewBitmap();
	}

	@Override
	public int getPageMode() {
		return mState;
	}

	@Override
	public boolean onScreenTapUp(MotionEvent e) {
		// A tap in state 1 on book types 51, 2 or 100 leaves note input mode. Returning false
		// leaves the tap unconsumed.
		if (mState == 1
				&& (mBookType == 51 || mBookType == 2 || mBookType == 100))
			setInputProcessorNoteMode(false);
		return false;
	}

	@Override
	public NoteInfo isTouchEpubPageNote(int x, int y) {
		NoteInfo pn = null;
		// Returns null unless bmManager is set and the book type is 101 or 102.
		if (bmManager != null && (mBookType == 101 || mBookType == 102)) {
			CurPageNotes cpns = null;
			if (mState == 1) {
				// In two-page mode a touch right of the screen's midpoint hits the right-hand
				// page. For example, with screenWidth 1080, x = 600 is past 540, so the next
				// page's layout is used and its left margin becomes 540 plus the provider's right
				// margin.
				if (showTwoPages && x > (ReaderEx.screenWidth / 2)) {
					mNoteViewEp.setPageInfo(mBitmapProvider.getNextPageInfo(false));
					mNoteViewEp.setMarginLeft((ReaderEx.screenWidth / 2) + mBitmapProvider.getMarginRight());
					mBitmapProvider.setShowNextNote(true);
				} else {
					mNoteViewEp.setPageInfo(mBitmapProvider.getCurrentPageInfo(false));
					mNoteViewEp.setMarginLeft(mBitmapProvider.getMarginRight());
					mBitmapProvider.setShowNextNote(false);
				}
				cpns = mBitmapProvider.getCurPageNotes();
			} else {
				mNoteViewEp.setPageInfo(mReaderViewEx.getCurPageWordInfo());
			}
			// Outside state 1 nothing has set cpns yet, so notes always come from bmManager here.
			// In state 1 bmManager is used only when the provider returns none.
			if (cpns == null) {
				cpns = bmManager.getCurPageNotes();
			}
			WordInfo wi = mNoteViewEp.verifyTouchPointWord(x, y);
			if (wi != null) {
				// The first note that contains the touched word wins. A later overlapping note is
				// never returned for this touch.
				for (NoteInfo pntmp : cpns.Notes) {
					Log.d("ReaderEx", "getBookNotes:" + pntmp.toString());
					if (pntmp.isContainWordInfo(wi)) {
						return pntmp;
					}
				}
			}
			pn = null;
		}

		return pn;
	}

	@Override
	public void onTouchEpubPageNote(NoteInfo pn) {
		// State 1 routes input through the curl processor, so note mode 2 goes there. Otherwise it
		// goes to the reader view, before the tag is loaded and the editor opens.
		if (mState == 1) {
			mInputProcessorCurl.setNoteMode(2);
		} else {
			mReaderViewEx.setNoteMode(2);
		}

		mEpubNoteXmlParser.getNoteTag(pn);
		mNoteViewEp.editNode(pn);
	}

	@Override
	public void onSaveComplete(boolean saved, int sleepNum) {
		if (saved) {
			cloudUserData(3);
		} else {
			// sleepNum counts retries. After a failed save this waits 100 ms on the calling thread
			// and tries again, up to five retries. At sleepNum 5 the failure is dropped, and an
			// interrupt also ends the retries.
			if (sleepNum < 5) {
				try {
					Thread.sleep(100);
					mNoteXmlParser.asychronousSave(sleepNum + 1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 广播接收器 接收同步消息
	class CloudNotifyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// A missing type reads as 0, which falls through to the note-file reload branch at the
			// end.
			int cloudNotifyType = bundle.getInt("cloud_notify_type", 0);
			if (cloudNotifyType == 1) {
				if (mBookType != 101 && mBookType != 102)
					getDefaultBookmark();
			} else if (cloudNotifyType == 2) {
				String shareList = bundle.getString("share_list");
				if (shareList != null && shareList.length() > 0) {
					if (mNoteListPopupWindow != null) {
						mNoteListPopupWindow.setUserList(shareList);
					}
				}
			} else if (cloudNotifyType == 3
					|| cloudNotifyType == 4) {
			} else if (cloudNotifyType == 5) {
				// Defaults to 0 when the broadcast carries no share_status.
				int share_status = bundle.getInt("share_status", 0);
				share_note = share_status;
			} else {
				String noteFile = bundle.getString("note_file");
				int dshare = bundle.getInt("dshare", 0);
				if (noteFile != null && noteFile.length() > 0) {
					// Reload only when the incoming file matches what is on screen: own notes
					// (dshare 0) while showing mine, or shared notes (dshare 1) while viewing
					// another user's.
					if ((isMyNote && dshare == 0) || (!isMyNote && dshare == 1)) {
						// These book types keep two note files. note_ex_file goes to
						// reloadNoteFile and note_file to reloadPdfNoteFile, the same split as
						// case 3 of NoteHandler.
						if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
							String noteFile_ex = bundle.getString("note_ex_file");
							if (noteFile != null && noteFile.length() > 0) {
								reloadNoteFile(noteFile_ex);
							}
							reloadPdfNoteFile(noteFile);
						} else {
							reloadNoteFile(noteFile);
						}

						if (mNoteListPopupWindow != null) {
							mNoteListPopupWindow.refreshNoteList();
						}
					}
				}
			}
		}
	}

	class NoteHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				int pageType = msg.arg1;
				// arg1 carries the page type and arg2 the page number.
				int pageNo = msg.arg2;
				gotoPage(pageType, pageNo);
			}
				break;
			case 2:
				// The flag is cleared and pushed to the note view before the other user's notes
				// are requested.
				isMyNote = false;
				if (mPdfNoteView != null)
					mPdfNoteView.setMyNote(isMyNote);
				String userName = (String) msg.obj;
				getUserSharedNote(userName);
				break;
			case 3:
				// Reloads only when leaving another user's notes. The list is refreshed every
				// time.
				if (!isMyNote) {
					isMyNote = true;
					if (mPdfNoteView != null)
						mPdfNoteView.setMyNote(isMyNote);
					if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
						reloadPdfNoteFile(nowUserNotePath);
						reloadNoteFile(nowUserOldNotePath);
					} else {
						reloadNoteFile(nowUserNotePath);
					}
				}
				mNoteListPopupWindow.refreshNoteList();
				break;
			case 0:
				shareMyNote(msg.arg1);
				break;
			case 4:
				cloudUserData(4);
				String selUserName = (String) msg.obj;
				if (selUserName != null && selUserName.length() > 0) {
					getShareNoteFromCloud(selUserName);
				}
				break;
			}
			// Every message is reported as handled, including unknown codes.
			return true;
		}
	};

	class PdgFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return isPdg(filename);
		}

		public boolean isPdg(String filename) {
			// Matching ignores case, so "A.PDG" is accepted.
			String realityPath = filename.toLowerCase();
			if (realityPath.endsWith(".pdg")) {
				return true;
			}
			return false;
		}
	}

	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			if (showTwoPages) {
				mCurlView.setViewMode(2);
				mCurlView.setMargins(.00001f, .00001f, .00001f, .00001f);
				// In two-page mode the output width passed here is half the view width, for
				// example 1080 becomes 540.
				setEpubOutputSize(w / 2, h);
			} else {
				mCurlView.setViewMode(1);
				mCurlView.setMargins(.00001f, .00001f, .00001f, .00001f);
				setEpubOutputSize(w, h);
			}
			setEpubOutputSize(w, h);
		}
	}

	/**
	 * Holds one fixed set of margins, in the order left, top, right, bottom.
	 */
	private class EpubContentMarginParam {
		public final int left;
		public final int top;
		public final int right;
		public final int bottom;

		public EpubContentMarginParam(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
}
