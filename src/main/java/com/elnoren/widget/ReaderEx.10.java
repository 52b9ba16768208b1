package com.elnoren.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.dao.SqliteBookDao;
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
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.readerex.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.Util;
import com.google.inject.Inject;
import java.io.File;

import roboguice.activity.RoboActivity;

/**
 * The reader activity: page navigation, dialogs, the EPUB output size and rebuilding the reader.
 */
public class ReaderEx<MainActivity>  extends RoboActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener,ScreenProvider{
	
	@Inject
	protected IBookDao bookDao;
	protected int bookFromType;
	EditText edtSearchKey;
	private EpubParser epubParser;
	protected EditText inputPageNo;
	private RelativeLayout mNoteToolsBar;
	private NoteView mNoteView;
	private NoteDrawView mNoteViewEp;
	protected NoteXmlParser mNoteXmlParser;
	private PdfNoteView mPdfNoteView;
	protected int mTotalPage;
	@Inject
	private IRecentBookDao recentBookDao;
	private String searchKey;
	protected String ssId;
	private int startPage;
	private LinearLayout toolBarBottom;
	private LinearLayout toolBarTop;
	private boolean toolBarView;
	protected TextWatcher mTextWatcher;
	
	protected ReaderViewEx mReaderViewEx;
	private CurlView mCurlView;
	
	
	private GridInputProcessorCurl mInputProcessorCurl;
	
	protected BitmapProvider mBitmapProvider;
	
	private BitmapManager bmManager;
	
	private int mBookType;
	
	public  Book metaData ;
	
	private boolean mPageModeChanged;
	private boolean mStopPreWait;
	protected int mState;
	protected boolean mPause;
	protected boolean mIsNextPage;
	private boolean fromOut;
	private NotePopViewContainer mNotePopViewContainer;
	
	private String extraUserName = null;
	private String extraCloudSvr = null;
	protected boolean extraRead = false;
	private int mExtraPageType;
	private int mExtraPageNo;
	private boolean showTwoPages;
	
	/**
	 * Hides the note tools, restores both toolbars and clears the selected note before the notes
	 * are saved asynchronously.
	 */
	protected void noteCompleted() {
		mNoteView.setVisibility(View.GONE);
		mNoteView.destoryOverlayBitmap();
		mNoteView.mNoteStyle = 0;
		mNoteView.clearExactModel();
		mNoteToolsBar.setVisibility(View.GONE);
		toolBarTop.setVisibility(View.VISIBLE);
		toolBarBottom.setVisibility(View.VISIBLE);
		mNotePopViewContainer.setSelectedNote(null);
		mNoteXmlParser.asychronousSave(0);
	}
	
	/**
	 * Calls cancel() and polls every 5 ms until the manager stops working. An interrupt is logged
	 * and the loop goes on, so this can block for as long as the manager stays busy.
	 */
	private void stopDownload(){
		while (bmManager.isWorking()) {
			bmManager.cancel();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
		}
		}
	}
	

	
	/**
	 * The seek bar is always updated. States 0 and 2 move the reader view and state 1 moves the
	 * curl view. Any other state moves neither.
	 */
	public void gotoPage(int pageType, int pageNum){
		int totalPage = bmManager.getCount();
			setSeekBar(pageType, pageNum, totalPage);
		  
			if(mState == 0 || mState == 2 ){
				mReaderViewEx.setDisplayedViewIndex(pageType,pageNum);
			}else{
				if(mState == 1){
					BookPagesInfo bpi = null;
					mCurlView.gotoPage(pageType,pageNum, false, bpi, "gotoPages");
				}
			}
	}

	public void onSingleTapConfirmedCurl(MotionEvent e) {
		int verifyRect = mNoteViewEp.getSelectedHandle();
		// A tap leaves note mode only for book types 101 and 102, and only when
		// getSelectedHandle() returns 0.
		if((mBookType == 101 || mBookType == 102) && verifyRect == 0){
			if(mInputProcessorCurl.getNoteMode() != 0){
				cancelNoteMode();
			}
		}
	}
	
	public void onSingleTapConfirmed(MotionEvent e) {
		int verifyRect = mNoteViewEp.getSelectedHandle();
		if((mBookType == 101 || mBookType == 102) && verifyRect == 0){
			if(mReaderViewEx.getNoteMode() != 0){
				cancelNoteMode();
			}
		}

	}	
	
	private void cancelNoteMode(){
		setInputProcessorNoteMode(false);
		mNoteViewEp.clearView();
		mNoteViewEp.setDrawNoteMode(false);
	}
	
	/**
	 * In state 1 the flag goes to the curl input processor. Otherwise it goes to the reader view,
	 * if one exists.
	 */
	private void setInputProcessorNoteMode(boolean mode){
		if(mState == 1){
			mInputProcessorCurl.setNoteMode(mode?1:0);
		}else{
			if(mReaderViewEx != null){
				mReaderViewEx.setNoteMode(mode?1:0);
			}
		}
	}
	public boolean getToolBarVisible(){
		return toolBarView;
	}

	/**
	 * Static, so every instance shares them. setEpubOutputSize and epubOutputSizeChanged read
	 * them.
	 */
	public static int screenWidth;
	public static int screenHeight;
	

	
	/**
	 * Any configuration change, such as rotation, rebuilds the whole reader activity instead of
	 * laying it out again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		rebuildReaderExActivity();
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_mod, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = true;
		if(item.getItemId() == R.id.book_detail){
			showDialog(1);
		}else if(item.getItemId() == R.id.gotopage){
			showDialog(2);
		}else{
			isSelected = false;
		}
		return isSelected;
	}
	
	private void SaveConfig(String key, int value) {
		SharedPreferences share = getSharedPreferences(
				"ss_Config", MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Returns 0 when the key is unset. Use getConfigOfKey to tell an unset key apart from a stored
	 * 0.
	 */
	private int GetConfig(String key) {
		SharedPreferences share = getSharedPreferences(
				"ss_Config", MODE_PRIVATE);
		return share.getInt(key, 0);
	}
	
	/**
	 * Returns -1 when the key is unset.
	 */
	private int getConfigOfKey(String key){
		SharedPreferences share = getSharedPreferences(
				"ss_Config", MODE_PRIVATE);
		return share.getInt(key, -1);
	}
	
	public void setIsNextPage(boolean np){
		mIsNextPage = np;
	}
	
	/**
	 * Does nothing without an ssId. Integer.valueOf throws NumberFormatException if ssId is not
	 * numeric. extInfo comes from "extInfo" for fromType 2, from "bookProtocal" for fromType 1,
	 * and is empty otherwise.
	 */
	private void setRecentRead(PageInfo pi){
         if(ssId == null){
        	 Log.d("ReaderEx","ssId is null! function return!");
        	 return;
         }
		Intent intent = getIntent();
		int fromType = intent.getIntExtra("fromType", 0);
		String extInfo = "";
		if(fromType == 2){
			extInfo = intent.getStringExtra("extInfo");
		}else if(fromType == 1){
			extInfo = intent.getStringExtra("bookProtocal");
		}
		
		Book book = new Book();
		book.ssid = Integer.valueOf(ssId);
		book.pageType = pi.pageType;
		book.pageNo = pi.pageNo;
		book.fromType = fromType;
		book.extInfo = extInfo;
		book.pageNum = mTotalPage;
		onInsertRecentBook(book);
	}

	protected void onInsertRecentBook(Book book) {
		recentBookDao.insertOrUpdate(book);
		// Types 101 and 102 also store the total page count again after the insert or update.
		if (mBookType == 101 || mBookType == 102) {
			onUpdateRecentBookTotalPage(ssId, mTotalPage);
		}
	}

	protected void onUpdateRecentBookTotalPage(String ssid, int pageNum) {
		recentBookDao.updatePageNum(ssid, pageNum);
	}
	
	public int epubOutputSizeChanged(){
		int outputSizeChaged = -100;
		// In state 1 with two pages shown, each page gets half the screen width. For example,
		// 1280x800 becomes 640x800.
		if(showTwoPages && mState == 1){
			outputSizeChaged = epubOutputSizeChanged(screenWidth/2, screenHeight);
		}else{
			outputSizeChaged = epubOutputSizeChanged(screenWidth, screenHeight);
		}
		
		return outputSizeChaged;
	}

	/**
	 * Returns -100 when there is no parser. State 1 subtracts the margins from both sides: 640x800
	 * with a right margin of 20 and a top margin of 30 gives 600x740. States 0 and 2 keep the size
	 * unchanged.
	 */
	public int epubOutputSizeChanged(int w, int h) {
		int outputSizeChaged = -100;
		if(epubParser != null){
			int vWidth = w;
			int vHeight = h;
			if(mState == 0 || mState == 2){
				int ileft = 0;
				vWidth = w - ileft;
			}else if(mState == 1){
				int iright = mBitmapProvider.getMarginRight();
				vWidth = w - iright*2;
				int itop = mBitmapProvider.getMarginTop();
				vHeight = h - itop*2;
			}
			outputSizeChaged = epubParser.outputSizeChaged(vWidth,vHeight);
		}
		return outputSizeChaged;
	}
	
	public void setEpubOutputSize(){
		Log.d("ReaderEx", "screenWidth:"+screenWidth+";screenHeight:"+screenHeight+";mState:"+mState);
		if(showTwoPages && mState == 1){
			setEpubOutputSize(screenWidth/2, screenHeight);
		}else{
			setEpubOutputSize(screenWidth, screenHeight);
		}
		
	}
	/**
	 * Uses the same margin arithmetic as epubOutputSizeChanged(int, int), but stores the size
	 * instead of reporting a change.
	 */
	public void setEpubOutputSize(int w, int h) {
		if(epubParser != null){
			int vWidth = w;
			int vHeight = h;
			if(mState == 0 || mState == 2 ){
				int ileft = 0;
				vWidth = w - ileft;
			}else if(mState == 1){
				int iright = mBitmapProvider.getMarginRight();
				vWidth = w - iright*2;
				int itop = mBitmapProvider.getMarginTop();
				vHeight = h - itop*2;
			}
			epubParser.setOutputWidth(vWidth);
			epubParser.setOutputHeight(vHeight);
		}
	}
	
	//获取curlview页面的bitmap
	public Bitmap getCurlViewBmp(){
		return mCurlView.getViewBitmap();
	}
	
    private void viewBookInfo(View view){
	   // fill the book detail view
	   if(ssId != null && ssId.length() > 0){
		   int ssid = Integer.parseInt(ssId);
		   TextView bkName = (TextView)view.findViewById(R.id.book_name_detail);
		   TextView bkAuthor = (TextView)view.findViewById(R.id.author_detail);
		   TextView bkPublisher = (TextView)view.findViewById(R.id.publisher_detail);
		   TextView bkPublishDate = (TextView)view.findViewById(R.id.publish_date_detail);
		   TextView bkPages = (TextView)view.findViewById(R.id.total_pages_detail);
		   TextView bkBookType = (TextView)view.findViewById(R.id.book_type_detail);
		   TextView bkFilePath = (TextView)view.findViewById(R.id.file_path_detail);
		   // For extraRead, only the fields from metaData are filled. Type and path stay empty.
		   if(extraRead){
			   if(metaData != null){
					   bkName.setText(metaData.getTitle());
					   bkAuthor.setText(metaData.getAuthor());
					   bkPublisher.setText(metaData.getPublisher());
					   bkPublishDate.setText(metaData.getPublishdate());
					   int pageNum = metaData.getPageNum();
					   // A stored page count of 0 falls back to the count known to the reader.
					   if(pageNum==0){
					     pageNum=mTotalPage;
					   }
					   bkPages.setText(String.valueOf(pageNum));
			   }
			   return ;
		   }
		   Book book = bookDao.get(ssid, SqliteBookDao.BOOK_INFO_MAPPER);
		   File bookFile = Util.getBookFile(book);
		   
		   bkName.setText(book.getTitle());
		   bkAuthor.setText(book.getAuthor());
		   bkPublisher.setText(book.getPublisher());
		   bkPublishDate.setText(book.getPublishdate());
		   int pageNum = book.getPageNum();
		   if(pageNum==0){
		     pageNum=mTotalPage;
		   }
		   bkPages.setText(String.valueOf(pageNum));
		   
		   switch(book.bookType){
		   case 0:
			   bkBookType.setText("pdz");
			   break;
		   case 1:
			   bkBookType.setText("epub");
			   break;
		   case 2:
		   // Types 2 and 12 are both shown as pdf.
		   case 12:
			   bkBookType.setText("pdf");
			   break;
		   case 3:
			   bkBookType.setText("pdg");
			   break;
		   }
		   
		   // fromType 1 always shows "pdg" and the online-reading text, overriding the switch
		   // above and the file path.
		   if(bookFromType == 1){
			   bkBookType.setText("pdg");
			   bkFilePath.setText(getString(R.string.read_online));
		   }else{
			   bkFilePath.setText(bookFile.getAbsolutePath());
		   }
	   }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	switch(id){
    	// The goto-page dialog is created once but refreshed on every show with the current page,
    	// with the cursor placed at the end.
    	case 2:
    		int curPage = 0;
    	   if(mState == 1){
    	   		curPage = mBitmapProvider.getCurrentPageNo();
    	   }else{
    	   		curPage = mReaderViewEx.getCurrentPageNo();
    	   }
    	   String strCurPage = String.valueOf(curPage);
    	   inputPageNo.setText(strCurPage);
    	   inputPageNo.setSelection(strCurPage.length());
    		break;
        }
    	super.onPrepareDialog(id, dialog, args);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog result = null;
    	// Dialog ids: 1 book info, 2 goto page, 3 read mode, 4 search.
    	switch(id){
    	case 1:
    		result = alertBookInfoView();
    		break;
    	case 2:
    		result = alertGotoPageView();
    		break;
    	case 3:
    			result = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.book_read_mode))
                    .setSingleChoiceItems(new String[]{getString(R.string.book_read_flip),
        					getString(R.string.book_read_curl)
        					}, mState,
        					new DialogInterface.OnClickListener() {
        						
        						public void onClick(DialogInterface dialog, int which) {
        							boolean isChangeMode = false;
        							// Choice 0 is flip and 1 is curl. Only an actual switch, from
        							// state 1 to flip or from state 0/2 to curl, saves and
        							// rebuilds.
        							if(which == 0){
        								if(mState == 1){
        									isChangeMode = true;
        								}
        							}else if(which == 1){
        								if(mState == 0 || 
        										mState == 2 ){
        									isChangeMode = true;
        								}
        							}
        							
        							if(isChangeMode){
        								//保存配置信息
        								
        								if(mBookType != 101 && mBookType != 102){
        									SaveConfig("ReadMode", which);
        								}else{
        									SaveConfig("ReadModeEp", which);
        								}
        								//重建框架
        								rebuildReaderExActivity();
        							}
        							dialog.dismiss();
        						}
        					})
        			.setNegativeButton(getString(R.string.book_read_cancel), null)
        			.show();
    		break;
    	case 4:
				LayoutInflater factorySearch = LayoutInflater.from(this);
				final View textEntryViewSearch = factorySearch.inflate(R.layout.search_text, null);
				edtSearchKey = (EditText) textEntryViewSearch.findViewById(R.id.search_key);
				result = new AlertDialog.Builder(this)
				         .setTitle(R.string.search)
				         .setView(textEntryViewSearch)
				         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	Editable et = edtSearchKey.getText();
				                	if(et != null){
				                		// The key is trimmed. Searching happens only when a PDF
				                		// note view exists.
				                		searchKey = et.toString().trim();
				                		if(mPdfNoteView != null){
				                			mPdfNoteView.searchBook(searchKey);
				                		}
				                	}
				                }
				                })
				         .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                }
				            })
				         .create();
				break;
    	}
    	return result;
    }
    
    
    protected Dialog alertBookInfoView(){
	    LayoutInflater factory_detail = LayoutInflater.from(this);
	    final View detailView = factory_detail.inflate(R.layout.book_info_detail, null);
	    viewBookInfo(detailView);

	    return new AlertDialog.Builder(this)
	    .setTitle(R.string.book_detail_title) 
	    .setView(detailView)
	    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	         
	        }
	    })
	    .create();
    }

	protected Dialog alertGotoPageView(){
	    LayoutInflater factory = LayoutInflater.from(this);
	    final View textEntryView = factory.inflate(R.layout.goto_page, null);
	    TextView pageTip = (TextView) textEntryView.findViewById(R.id.page_tip);
	    String strPageTip = getString(R.string.page_no_range);
	    // The "{1}" placeholder becomes "startPage-mTotalPage", for example "1-320".
	    strPageTip = strPageTip.replace("{1}", getPageRange());
	    pageTip.setText(strPageTip);
	    inputPageNo = (EditText) textEntryView.findViewById(R.id.page_no);
	    inputPageNo.addTextChangedListener(mTextWatcher);
	    return new AlertDialog.Builder(this) 
                .setTitle(R.string.goto_page_title)
                .setView(textEntryView) 
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	goPageNumOKClick(); 
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }
    
    protected String getPageRange(){
    	String strRange = new StringBuilder(String.valueOf(startPage)).append("-").append(mTotalPage).toString();
    	return strRange;
    }
    
    protected void goPageNumOKClick(){
    	Editable et = inputPageNo.getText();
    	if(et != null){
	    	String pageno = et.toString().trim();
	    	if(pageno != null && pageno.length() > 0){
		   	   	// Integer.parseInt throws NumberFormatException for text that is not a number or
		   	   	// does not fit in an int.
		   	   	int pageNo = Integer.parseInt(pageno);
		   	   	// The range is inclusive at both ends. A page outside it only shows a toast.
		   	   	if(pageNo <= mTotalPage && pageNo >= startPage){
		   	   		if(mState == 0 || mState == 2 ){
		   	   			mReaderViewEx.setDisplayedViewIndex(6, pageNo);
		   	   		}else{
		   	   			BookPagesInfo bpi = null;
		   	   			mCurlView.gotoPage(6, pageNo, false, bpi, "DIALOG_GOTO_PAGE");
		   	   		}
		   	   			
		   	   	}else{
		   	   		Toast.makeText(this, getString(R.string.input_page_no_error),
		  			          Toast.LENGTH_SHORT).show();
		   	   	}
	    	}
    	}
    }
   
	@Override
	public int onActionZoom(int zoom) {
		// In state 1, zoom 1 enlarges the font and 0 shrinks it. Other values are ignored.
		if(mState == 1){
			if(zoom == 1){
				bookFontZoomIn();
			}else if(zoom == 0){
				bookFontZoomOut();
			}
		}else{
			if(mBookType == 101 || mBookType == 102){
				int ret;
				// The flag is set and the thread sleeps 110 ms before page calculation restarts.
				// Keep this order.
				mStopPreWait = true;
				try {
					Thread.sleep(110);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mReaderViewEx.setDoneCalculatingPages(false);
				ret = mReaderViewEx.zoomEpub(zoom);
				int type = zoom;
				// The hint uses -1 for zoom out and 1 for zoom in.
				if(zoom == 0){
					type = -1;
				}
				showZoomFontHint(type,ret);
				loadTotalPageThread();
				// After zooming, the page total is recounted and the displayed index is reset.
				mReaderViewEx.resetDisplayedViewIndex();
			}
			
		}

		// Always returns 0.
		return 0;
	}
	
	/**
	 * Saves the bookmark (only while not paused), releases the bitmap provider and EPUB parser,
	 * then finishes and reopens the same book with the same extras. finish() does not end this
	 * method; the new activity is started after it.
	 */
	public void rebuildReaderExActivity() {
		if(!mPause){
			setDefaultBookmark();
		}
		destroyBitmapProvider();
		closeEpubParser();
		mPageModeChanged = true;
	    Intent intentParent = getIntent();
		// Read everything needed from the intent before finish(), so the relaunch works from these
		// copies.
		Book bookInfo = (Book)intentParent.getSerializableExtra("bookInfo");
		onGetExtraUserInfo(intentParent);
		PathResponse pr = null;
		// Books with fromType 1 reopen through gotoBookReader and need the "resdata" PathResponse.
		// Without it, this activity just finishes and nothing is reopened.
		if(bookInfo!=null && bookInfo.fromType == 1){
			pr = (PathResponse)intentParent.getSerializableExtra("resdata");
		}
		finish();
		if (bookInfo != null) {
			if (bookInfo.fromType == 1) {
				if(pr != null){
					gotoBookReader(bookInfo.getBookProtocol(),pr);
				}
			} else {
				Intent intent = getOpenIntent(bookInfo);
				if (intent != null) {
					if (intent != null) {
						// The status bar height (top of the visible display frame) is passed for
						// every book type except 1.
						if (bookInfo.bookType != 1) {
							Rect frame = new Rect();
							getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
							int statusBarHeight= frame.top;
							intent.putExtra("statustop", statusBarHeight);
						}
						intent.putExtra("extra_user_name", extraUserName);
						intent.putExtra("extra_cloud_svr", extraCloudSvr);
						intent.putExtra("page_type",mExtraPageType);
						intent.putExtra("page_no",mExtraPageNo);
						intent.putExtra("fromJCXT", fromOut);
						intent = addExtraInfo(intent);
						startActivity(intent);
						overridePendingTransition(R.anim.reaeviewfadein,R.anim.readviewfadeout);
					}
				}
			}
		}
	  }

	protected Intent getOpenIntent(Book book) {
		return Util.getOpenIntent(this, book);
	}
  }
