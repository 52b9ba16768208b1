package com.elnoren.widget;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.core.util.StringUtil;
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
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.readerex.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.StatWrapper;
import com.google.inject.Inject;
import java.util.ArrayList;

import roboguice.activity.RoboActivity;

public class ReaderEx<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
							View.OnTouchListener, ReaderViewActionListener,
							ScreenProvider{

    protected ReaderViewEx mReaderViewEx;
    private CurlView mCurlView;
    private GridInputProcessorCurl mInputProcessorCurl;
    
    private NoteContainer mNoteContainer; 
    private PdfNoteView mPdfNoteView;
    private ImageButton mNoteColorBtn;
    private ImageButton mNoteLineSizeBtn;
    private BitmapManager bmManager;
    
    protected BitmapProvider mBitmapProvider;
    private EpubParser epubParser;

    private TextView readPageTip;    
    protected int mTotalPage;
    private int mBookType;

    protected int mState; 
    private int mAlpha;
   
    private int share_note;
    private boolean isMyNote;

    private int mScreenCloseMode;
    private int mZoomFontState;
    private int oldScreenTimeout;   
    private ContentResolver c;
    private int mReadMode;
    private boolean mReadModeChanged;
    private View lightnessView;
    private int mScreenType;
    
    private NoteView mNoteView;
    private NoteDrawView mNoteViewEp;
    private int[] lineSizes;

    public final Handler handler;
	
	@Inject protected IBookDao bookDao;	
	protected void gotoBookReader(String bookUrl, PathResponse resData)
	{
		Book book = new Book();
		book.ssid = StringUtil.parseInt(resData.getSSId());
		// Metadata is inserted only for a book not yet stored. fromType and extInfo are assigned
		// after the insert call.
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
		// The activity starts a new instance of itself in a new task.
		Intent intent = new Intent(this, ReaderEx.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putInt("readtype", 1);
		bundle.putSerializable("resdata", resData);
		bundle.putInt("ssid", book.ssid);
		intent.putExtras(bundle);
		
		intent.putExtra("fromType", 1);
		intent.putExtra("bookProtocal", bookUrl);
		intent.putExtra("bookInfo", book);
		// The top of the visible frame, the height above the content area, is passed on as
		// statustop.
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		intent.putExtra("statustop", frame.top);
		startActivity(intent);
	}
	
	/**
	 * zoomFontState -1 means a limit was hit. hintType 1 then marks the maximum (state 1) and -1
	 * the minimum (state -1). Otherwise the state becomes ±100. mZoomFontState later enables or
	 * disables the zoom buttons.
	 */
	private void showZoomFontHint(int hintType, int zoomFontState) {
        if(zoomFontState==-1){
            if(hintType==1){
            	mZoomFontState=1;
                showHintMessage(getResources().getString(R.string.font_zoom_maximum));
            }else if(hintType==-1){
            	mZoomFontState=-1;
                showHintMessage(getResources().getString(R.string.font_zoom_minimum));
            }
        }else{
            if(hintType>0){
            	mZoomFontState=100;
                showHintMessage(getResources().getString(R.string.font_zoom_in));
            }else if(hintType<0){
            	mZoomFontState=-100;
                showHintMessage(getResources().getString(R.string.font_zoom_out));
            }
        }
    }
	
   public void shareMyNote(int share){
	        	// The share flag is stored before cloudUserData reads instance state.
	        	StatWrapper.onShareAnno(this);
        	this.share_note=share;
        	cloudUserData(5);
    }
    
    // Book types 51, 2 and 100 carry PDF-style notes; 101 and 102 are EPUB types.
    private void clearPdfNoteList() {
    	if(mBookType==51||mBookType==2||mBookType==100){
    		if(mPdfNoteView != null) {
    			mPdfNoteView.clearList();
    		}
    	}
    }
    
    private void updatePdfNoteView(int pageType, int pageNum, boolean isClear) {
		if (isClear) {
			clearPdfNoteList();
		}
		if (mBookType == 51 || mBookType == 2
				|| mBookType == 100) {
			if (mPdfNoteView != null) {
				mPdfNoteView.update(pageType, pageNum);
			}
		}
    }
    
    private void notifyNotePageChanged(int pageType, int pageNum) {
    	if(mNoteContainer!=null){
    		mNoteContainer.notifyPageChanged(pageNum, pageType, mState);
    	}
    	if(mPdfNoteView != null) {
    		mPdfNoteView.setCurrentPageTypeInfo(pageType, pageNum);
    	}
    }
    
    @Override
    public void onPageChanged(int pageType, int pageNum) {
    	setSeekBar(pageType, pageNum,mTotalPage);
    	notifyNotePageChanged(pageType, pageNum);
    }
	
    @Override
	public void onImgInfoChange(int map_x, int map_y, float imgWidth, float imgHeight, float imgScale) {
		if(mNoteContainer != null) {
			// States 0 and 2 update the container directly. Any other state posts message 1 whose
			// list order is x, y, scale, width, height. This differs from the parameter order, and
			// the receiver depends on it.
			if(mState == 0 || mState == 2){
				mNoteContainer.setImgInfo(map_x, map_y, imgWidth, imgHeight, imgScale);
			} else {
				// In curl mode the note container is updated through its own handler.
				Message msgXY=mNoteContainer.mHandler.obtainMessage();
				msgXY.what=1;
				ArrayList<Object> aList=new ArrayList<Object>();
	    		aList.add(map_x);
	    		aList.add(map_y);
	    		aList.add(imgScale);
	    		aList.add(imgWidth);
	    		aList.add(imgHeight);
	    		msgXY.obj=aList;
	    		msgXY.sendToTarget();
			}
		}
		if(mPdfNoteView != null) {
			mPdfNoteView.setImgInfo((int)imgWidth, (int)imgHeight);
			// Message 108 carries the map offset as arg1 = x, arg2 = y.
			Message msgPos = handler.obtainMessage(108, map_x,
					map_y);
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

    @Override
    public boolean onActionMove(MotionEvent e) {
    	 boolean onmove=false;
    	 // Only dragging a note tag in mode 1 consumes the move. Otherwise moves go to PDF mode 0
    	 // tracing and to EPUB curl note drawing.
    	 if(mPdfNoteView != null && mPdfNoteView.getMode() == 1 && mPdfNoteView.moveNoteTag(e.getX(), e.getY())) {
    		 onmove=true;
    	 } else {
    		 if(mPdfNoteView != null  && mPdfNoteView.getMode() == 0) {
    			 mPdfNoteView.onTouchmove(e);
    		 }
    		 if(mState==1&&(mBookType==101|| mBookType==102)&&this.mInputProcessorCurl.getNoteMode() == 1) {
    			 mNoteViewEp.onTouchMove(e);
    		 }
    	 }
    	return onmove;
    }

    @Override
    public boolean onActionUp(MotionEvent e) {
    	if(mPdfNoteView != null) {
    		// Exact-trace mode takes precedence over mode 1 tap-up handling.
    		if(mPdfNoteView.getMode() == 1&&!mPdfNoteView.isExactTraceModel) {
    			mPdfNoteView.onTouchUp(e);
    		}else if(mPdfNoteView.isExactTraceModel){
		 		mPdfNoteView.touchUp(e);
		 	}
    	}
    	if(mBookType==101|| mBookType==102){
        	// In curl mode the curl processor's note mode decides. Otherwise the reader view's
        	// does.
        	if(mState==1&&this.mInputProcessorCurl.getNoteMode()!=0){
        		 mNoteViewEp.onNoteModeTouchUp(e);	
        	}else {
        			if(mReaderViewEx.getNoteMode() != 0) {
        				mNoteViewEp.onNoteModeTouchUp(e);
        			}
        	}			
        }
    	return false;
    }
  
    @Override
    public boolean onActionSingleTapUp(MotionEvent e) {
	   boolean handled = false;
	   if(mPdfNoteView != null) {
		   // A tap the PDF note view accepts ends handling here.
		   if(mPdfNoteView.onSingleTapConfirmed(e)) {
			   return true;
		   }
	   }
	   
        // In curl mode a single tap on a PDF-type book leaves note mode.
        if(mState==1&&(mBookType==51||mBookType==2||mBookType==100) && mPdfNoteView != null) {
    		setInputProcessorNoteMode(false);
    	}
        
		if (mBookType == 101 || mBookType == 102) {
			if (mState == 1) {
				onSingleTapConfirmedCurl(e);
			} else {
				onSingleTapConfirmed(e);
			}
			handled = true;
		}
        
        return handled;
    }
    
    private void onLongPressEpub(MotionEvent e) {
    }
    
    @Override
    public boolean isTouchNoteTag(MotionEvent e, int type) {
    	boolean rtValue = false;
    	// Only type 0, the PDF note tag, is tested. Other types return false.
    	if(type == 0) {
    		if(mPdfNoteView != null) {
    			rtValue = mPdfNoteView.isTouchTag(e.getX(), e.getY());        			
    		}        		
    	}
    	return rtValue;
    }
    
    @Override
    public boolean onActionLongPress(MotionEvent e) {
    	boolean handled = false;
    	// Long press starts a PDF note only in single-page display, with own notes selected and
    	// notes visible. Otherwise a tip is shown. The press still counts as handled.
    	if((mBookType==51||mBookType==2||mBookType==100) && mPdfNoteView != null && !showTwoPages) {
    		if(!isMyNote) {
    			Toast.makeText(ReaderEx.this, R.string.switch_note_tip, Toast.LENGTH_SHORT).show();
    		} else if(!mViewNote) {
    			Toast.makeText(ReaderEx.this, R.string.view_note_tip, Toast.LENGTH_SHORT).show();
    		} else {
    			setInputProcessorNoteMode(true);
    			// The start and end points are set to the press point, so a new note begins with
    			// zero extent.
    			mPdfNoteView.mStartX=(int) e.getX();
		        mPdfNoteView.mStartY=(int) e.getY();
		        mPdfNoteView.mEndX=mPdfNoteView.mStartX;
		        mPdfNoteView.mEndY=mPdfNoteView.mStartY;
		        if(mPdfNoteView.pointInStartNoteTag(e.getX(), e.getY()))
		        {
		        	mPdfNoteView.isExactTraceModel=false;
		        	mPdfNoteView.setMode(1);
		        }else {
		        	mPdfNoteView.getbmp();
				}
    		}
    		handled = true;
    	}
    	
    	if(mBookType==101 || mBookType==102) {
    		onLongPressEpub(e);
    		handled = true;
    	}
    	
    	return handled;
    }
    
    @Override
	public void onActionViewToolBar(int curtain) {
		// -1 toggles the whole toolbar. Other values open a curtain.
		if (curtain == -1) {
			viewToolBar();
		} else {
			if (mBookType == 101 || mBookType == 102) {
				viewToolBars(curtain, 0);
			} else {
				viewToolBars(curtain, 0);
			}
		}
	}
    
    private boolean toolBarView;
    @Override
    public void onActionHideToolBar() {
		// Hiding is skipped when the toolbar is already hidden.
		if (toolBarView) {
			toolBarView = false;			
			viewTopToolBar(View.INVISIBLE);
			viewBottomToolBar(View.INVISIBLE);
		}
    }
    
    @Override
    public void onActionViewLightnessBar(int flag) {
    }
    
    @Override
    public void onActionShowHint(int hintType, int zoomFontState, String message) {
    	if(hintType==0) {
    		showHintMessage(message);
    	}else if(hintType==2){
    		showHintMessage(getResources().getString(R.string.read_tip_endpage));
    	}else{
    		showZoomFontHint(hintType, zoomFontState);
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
    public void onActionViewGotoPageDialog(int pageTotal, int pageNumber) {
    	if(mBookType==101 || mBookType==102){
    		showDialog(2);
    	} 
    }
    
    @Override
    public void onActionPageInfoChange(int pageType, int pageNum,
    		int totalPage) {
    	// Page info is posted as message 102 with arg1 = page, arg2 = total and obj = boxed page
    	// type.
    	Message msgPages=handler.obtainMessage();
    	msgPages.what=102;
    	msgPages.arg1=pageNum;
    	msgPages.arg2=totalPage;
    	msgPages.obj=pageType;
    	handler.sendMessage(msgPages);
    }
    
    @Override
    public void onActionGotoPage(int pagerType, int page) {
    	gotoPage(pagerType, page);
    }
    
    @Override
    public void onActionAfterZoomFont() {
		// Page drawing and draw messages are switched off, and mStopPreWait is set, before the
		// total page count is reloaded after a font zoom.
		mBitmapProvider.setDrawCurrentPageStates(false);
		mBitmapProvider.setSendDrawMessageStates(false);
		mStopPreWait = true;
		mBitmapProvider.sleepTime(100);
		loadTotalPageThread();
    }
    
    @Override
    public void onActionRefreshNotePosition(int realWidth, int realHeight) {
         // Real page size is scaled by the current zoom. For example, 600x800 at zoom 1.5 reports
         // 900x1200.
         float zoom = mCurlView.getZoomValue();            
         onImgInfoChange(mCurlView.getMarginLeft(realWidth), 
                 mCurlView.getMarginTop(realHeight), 
                 realWidth*zoom,
                 realHeight*zoom, 
                 zoom);
    }
    
    @Override
    public void onActionZoomPageEnd(boolean zoomEnd) {
    	if(mInputProcessorCurl != null) {
    		mInputProcessorCurl.setScaleEnd(zoomEnd);
    	}
    }
    
    @Override
    public void onActionNoteModeChange(boolean noteTag) {
    	if(mInputProcessorCurl != null) {
    		// noteTag true maps to note mode 1. The curl processor is preferred, and the reader
    		// view is used only without one.
    		mInputProcessorCurl.setNoteMode(!noteTag ? 0 : 1);
    	}else{
    		if(mReaderViewEx!=null){
    			mReaderViewEx.setNoteMode(!noteTag?0:1);
    		}
    	}
    }
    
    private void showReadSettingsView(View v) {
		LayoutInflater mLayoutInflater = (LayoutInflater) 
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(R.layout.popup_sub, null);

		ReadSettingsPopupWindow rw = new ReadSettingsPopupWindow(this, v, popupView);
		rw.setReaderViewActionListener(this);
		
		rw.changeBackground(this.mReadMode);
		rw.setReadMode(this.mReadMode);
		rw.setPageMode(this.mState);
		rw.setLightnessValue(this.mAlpha);
		rw.setScreenCloseMode(this.mScreenCloseMode);
		rw.setZoomBtnEnable(this.mZoomFontState);
		
		rw.initViews();
		
		// The text size control is offered only for non-EPUB books.
		if(mBookType != 101 && mBookType != 102) {
			rw.viewTextSizeView(View.VISIBLE);
		}
		rw.show();
	}
    
    @Override
    public void onScreenCloseModeChange(int scMode) {
    	// The choice is saved before the system setting is touched, so it persists even if putInt
    	// fails.
    	SaveConfig("ScreenCloseMode",scMode);
	 
	    mScreenCloseMode=scMode;
	    int screenOff = -1;
	    if(scMode != 0) {
	    	// Screen-off timeouts in milliseconds: 5, 10 and 30 minutes.
	    	switch(scMode) {
	    	case 1:
	    		screenOff = 300000;
	    		break;
	    	case 2:
	    		screenOff = 600000;
	    		break;
	    	case 3:
	    		screenOff = 1800000;
	    		break;
	    	case 100:
	    		screenOff = -1;
	    		break;
	    	}
	    	// The system timeout is written only when a positive previous timeout was captured.
	    	// Unlisted modes leave screenOff at -1, the same as mode 100.
	    	if ( oldScreenTimeout > 0 ){
			  if ( !Settings.System.putInt( c , Settings.System.SCREEN_OFF_TIMEOUT , screenOff ) ) { 
				 Log.d("ReaderEx","Error reseting screen timeout"); 
			  }
		   }	 
		} else {
			// Mode 0 restores the timeout that was in effect before.
			if ( oldScreenTimeout > 0 ){
			  if ( !Settings.System.putInt( c , Settings.System.SCREEN_OFF_TIMEOUT , oldScreenTimeout ) ) { 
				 Log.d("ReaderEx","Error reseting screen timeout"); 
			  }
		   }
	    }
    }
    
    @Override
    public void onPageModeChange(int pageMode) {	
    	// EPUB and other books keep their page mode under separate config keys. The activity is
    	// rebuilt to apply the mode.
    	if(mBookType==101 ||mBookType==102) {
    		SaveConfig("ReadModeEp",pageMode);
    	}else{
    		SaveConfig("ReadMode",pageMode);
    	}
    	rebuildReaderExActivity();
    }
    
    @Override
    public void onReadModeChange(int readMode) {
    	int cfgMode = GetConfig("ReadModeDayNight");
    	// Nothing happens when the requested mode equals the saved one.
    	if(cfgMode != readMode) {
			SaveConfig("ReadModeDayNight", readMode);
			mReadModeChanged = true;
			mReadMode = readMode;		
			
			setTopButtonMargins(readMode);
			
			setReadModeDayOrNight(readMode);
			if(readMode==0){
				bmManager.setReadMode(mReadMode);
				mReaderViewEx.setReadMode(mReadMode);
				changeToNormal();
				// In states 0 and 2 the child views are dropped and the index reset so pages are
				// recreated in the new colors.
				if(mState==0||mState==2){
					mReaderViewEx.removeAllChildrenView();
					mReaderViewEx.resetDisplayedViewIndex();
				}			
			}else if(readMode==1){
				bmManager.setReadMode(mReadMode);
				mReaderViewEx.setReadMode(mReadMode);		
				changeToNight();
				if(mState==0||mState==2){
					mReaderViewEx.removeAllChildrenView();
					mReaderViewEx.resetDisplayedViewIndex();
				}			
			}
			// In curl mode the side bitmap, background and cached pages are refreshed for the new
			// colors.
			if(mState==1){
				setBookSideBitmap(readMode);
				mCurlView.updateBackground();
				mBitmapProvider.reloadAllCachePages();
			}
		}
    }
    
    @Override
    public void onLightnessValueChange(int lightVal) {
    	// A higher lightness gives a thinner overlay. lightVal 0 gives alpha 200, 50 gives 150,
    	// and 200 gives 0.
    	mAlpha = 200 - lightVal;
    	lightnessView.getBackground().setAlpha(mAlpha);
    	lightnessView.invalidate();
    }
    
    @Override
    public void onLightnessChangeEnd() {
    			SaveConfig("Alpha",mAlpha);
    }
    
    private void setReadModeDayOrNight(int readMode) {
    	int readModeForegroundColor = Color.BLACK;
    	int readModeBackgroundColor = Color.WHITE;
    	double backfaceAlpha = 0.2f;
    	if(readMode==0){
    		readModeForegroundColor=Color.BLACK;
    		readModeBackgroundColor=Color.WHITE;
			backfaceAlpha=0.2f;
			if(mBookType==101|| mBookType==102) {
				mReaderViewEx.setBackgroundColor(readModeBackgroundColor);
			}
		}else if(readMode==1){
			readModeForegroundColor=0xff787878;
			readModeBackgroundColor=0xff101010;
			backfaceAlpha=0.8f;
			if(mBookType==101|| mBookType==102) {
				mReaderViewEx.setBackgroundColor(readModeBackgroundColor);
			}
		}
    	
		if(mState==1){
			mCurlView.setBlankPageColor(readModeBackgroundColor);
			mCurlView.setPageBackFaceAlpha(backfaceAlpha);
			mBitmapProvider.setReadMode(mReadMode);
		}
			
		if(mBookType==101|| mBookType==102){
			if(mState==1){
				if(readMode==0){
					readPageTip.setBackgroundResource(R.drawable.epub_lum_back);
				}else if(readMode==1){
					readPageTip.setBackgroundResource(R.drawable.epub_lum_back_night);
				}
				readPageTip.setTextColor(readModeForegroundColor);
			}
			
			// The parser takes channels in blue, green, red order. The night foreground 0xff787878
			// gives 120 for each channel, and the night background 0xff101010 gives 16.
			epubParser.setForegroundColor(Color.blue(readModeForegroundColor), Color.green(readModeForegroundColor), Color.red(readModeForegroundColor));
			epubParser.setBackgroundColor(Color.blue(readModeBackgroundColor), Color.green(readModeBackgroundColor), Color.red(readModeBackgroundColor));
		}
    }
    
    @Override
    public void onNoteAttrChange(int attr, int value) {
    	if(attr == 1) {
    		// OR with Color.BLACK forces the alpha byte to 0xFF while keeping the RGB bits. For
    		// example, 0x00FF0000 becomes opaque red 0xFFFF0000. The paint and the saved config
    		// get the raw value.
    		mNoteColorBtn.setBackgroundColor(Color.BLACK|value);
    		mNoteView.mColorStyle = value;
		    mNoteView.mPaint.setColor(value);
		    SaveConfig("noteColor",value);
		    mNoteView.redrawExactPoint();
    	} else if(attr == 2) {
    		// value indexes lineSizes and must be 0..2 to match the icons below. The pixel width
    		// is saved, not the index.
    		mNoteView.setmPenWidth(lineSizes[value]);
    		if(value==0){
    			if(mReadMode==1){
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size1_night);
    			}else{
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size1);
    			}
    		}else if(value==1){
    			if(mReadMode==1){
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2_night);
    			}else{
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2);
    			}
    		}else if(value==2){
    			if(mReadMode==1){
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size3_night);
    			}else{
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size3);
    			}
    		}
    		SaveConfig("noteLineSize",lineSizes[value]);
    		mNoteView.redrawExactPoint();
    	}
    }
    
    private boolean mStopPreWait;
    private boolean mViewNote;
    private boolean showTwoPages;
	
	@Override
	public void onNotifyMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// arg1 0 hides notes and 1 shows them. Any other value keeps the current flag but
			// still reapplies it through viewNote.
			int which = msg.arg1;
			if (which == 0) {
				mViewNote = false;
			} else if (which == 1) {
				mViewNote = true;
			}
			viewNote(mViewNote);
			break;
		case 2:
			// EPUB books (101, 102) ignore note page messages entirely.
			if (mBookType == 101 || mBookType == 102)
				break;
			// msg.obj must be a boxed Integer. 0 clears the PDF notes and re-announces the page, 1
			// updates them without clearing, and 2 only tells the note container. In every branch
			// arg1 is the page number and arg2 the page type.
			int obj = (Integer) msg.obj;
			if (obj == 0) {
				clearPdfNoteList();
				notifyNotePageChanged(msg.arg2, msg.arg1);
			} else if (obj == 1) {
				updatePdfNoteView(msg.arg2, msg.arg1, false);
			} else if (obj == 2) {
				if (mNoteContainer != null)
					mNoteContainer
							.notifyPageChanged(msg.arg1, msg.arg2, mState);
			}
		// Case 2 has no break and falls into default, which only breaks, so nothing else runs.
		default:
			break;
		}
	}

    private void viewNote(boolean flag) {
    	if(flag) {
    		mNoteContainer.canView = true;
    		mNoteContainer.setVisibility(View.VISIBLE);
    		mPdfNoteView.setVisibility(View.VISIBLE);
    	} else {
    		mNoteContainer.canView = false;
    		mNoteContainer.setVisibility(View.GONE);
    		mPdfNoteView.setVisibility(View.GONE);
    	}
    }
    
    private void changeToNight() {
		mPdfNoteView.setReadMode(mReadMode);
		if (mBookType == 101 || mBookType == 102) {
			// States 0, 1 and 2 always switch to night. Other states do so only when mScreenType
			// is 101.
			if (mState == 0 || mState == 2 || mState == 1) {
				nightMode();
			} else if (mScreenType == 101) {
				nightMode();
			}
		} else {
			nightMode();
		}
	}
    
}
