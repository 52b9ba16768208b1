package com.elnoren.widget;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.core.HttpAsyncClient;
import com.elnoren.document.MuluElement;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.bookCatelog;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.readerex.R;
import com.google.inject.Inject;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.activity.RoboActivity;

public class ReaderEx<MainActivity>
    extends RoboActivity
    implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener, ScreenProvider
{
	/**
	 * Static, so shared by all instances; back press destroys it and sets it to null.
	 */
	private static MuPDFCore mupdfCore;
	public static int screenHeight;
	public static int screenWidth;

	@Inject
	private HttpAsyncClientProvider httpClientProvider;	
	
	private File catFile;
	private SeekBar seekBar;
	private SeekBar seekBarEp;
	private SeekBar seekBarNight;
	private SeekBar seekBarEpNight;
	private RelativeLayout readExLayout;
	
	protected int mTotalPage;
	private TextView readPageTip;
	private ProgressBar loadingImg;
	private int mReadType;
	private int mBookType;
	protected BitmapProvider mBitmapProvider;
	protected ReaderViewEx mReaderViewEx;

	private EpubContentMarginParam myEpubContentMarginParam;//epub显示参数
	
	private NotePopViewContainer mNotePopViewContainer;
	private NoteView mNoteView;
	private PdfNoteView mPdfNoteView;
	private TagEditor mTagEditor;
	private HashMap<Integer, Integer> pageInfo;
	private HashMap<Integer, Integer> validPageType;
	private String pdfCacheFile;
	private CurlView mCurlView;
	private BitmapManager bmManager;
	private PathResponse resData;
	private ArrayList<MuluElement> mPdfOutlinesCount;
	private ArrayList<MuluElement> mPdfOutlines;
	/**
	 * States 0 and 2 page through ReaderViewEx, state 1 through CurlView.
	 */
	protected int mState;
	private int mReadMode;

	private GridInputProcessorCurl mInputProcessorCurl;
	private TrianglePopWindow trianglePopWindow;
	private int pointX;
	private int pointY;
	private int startPage;
	
   
	/**
	 * 解析目录文件
	 * 
	 * @throws FileNotFoundException
	 * @throws XmlPullParserException
	 **/
	private void GetCatalog() throws XmlPullParserException, FileNotFoundException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xrp = factory.newPullParser();
		Boolean isMulLevel = false;
		
		int parentId = 0;
		int childNo = 0;
		int count = 0;
		InputStream in = null;
		
		if (catFile != null) {
			in = new FileInputStream(catFile);
			xrp.setInput(in, "UTF-8");

			try {
				while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (xrp.getEventType() == XmlPullParser.START_TAG) {
						String name = xrp.getName();

						if (name.equals("tree")) {
							// Attributes are read by position, so title must be second, page
							// number third and page type fifth in each tree or node tag.
							String title = xrp.getAttributeValue(1);
							int pageNo = Integer.valueOf(xrp.getAttributeValue(2));
							int pageType = Integer.valueOf(xrp.getAttributeValue(4));
							// 创建一级目录
							MuluElement parentCatalogElement = new MuluElement(String.valueOf(count), title, false,
									false, "00", 0, pageNo, pageType,false);
							mPdfOutlinesCount.add(parentCatalogElement);
							// 所有的子目录元素和父级目录元素都在一级目录元素中
							mPdfOutlines.add(parentCatalogElement);
							// 标志father
							parentId = count;
							// From the first tree on, every node becomes a child of the most
							// recent tree; nodes before any tree stay top level.
							isMulLevel = true;

						} else if (name.equals("node")) {
							String title = xrp.getAttributeValue(1);
							int pageNo = Integer.valueOf(xrp.getAttributeValue(2));
							int pageType = Integer.valueOf(xrp.getAttributeValue(4));
							// 创建二级目录甚至其他级目录
							if (isMulLevel) {
								MuluElement catalogElement = new MuluElement(String.valueOf(count), title, true, false,String.valueOf(parentId), 1,
										pageNo, pageType, false);
								mPdfOutlines.add(catalogElement);
							} else {
								MuluElement catalogElement = new MuluElement(String.valueOf(count), title, false, false,"00", 0, pageNo, pageType, false);
								mPdfOutlinesCount.add(catalogElement);
								mPdfOutlines.add(catalogElement);
							}
							childNo++;
						}
					} else if (xrp.getEventType() == XmlPullParser.END_TAG) {
						// A closing tree that had nodes marks the last top-level entry as having
						// children, then the child counter starts over.
						if (xrp.getName().equals("tree") && childNo > 0) {
							mPdfOutlinesCount.get(mPdfOutlinesCount.size() - 1).setMhasChild(true);
							childNo = 0;
						}
					}
					xrp.next();
					// Counts every parser event (start, end, text and so on), not only tags, so
					// outline ids are unique but not consecutive.
					count++;
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			int indexTemp = 0;
			String[] pageTypeArray = getPageType();
			if (pageTypeArray != null)
			{
				indexTemp = 0;
				for (String pageTypeItem : pageTypeArray)
				{
					// validPageType maps this position to its page type and is filled by the
					// getPageType call just above, which must run first.
					MuluElement catalogElement = new MuluElement("-1", pageTypeItem, false, false, "00", 0, 1, validPageType.get(indexTemp), false);
					// The text-page entry is added only when no parser event was counted; other
					// page types always are.
					if ((count <= 0) 
						|| (!pageTypeArray[indexTemp].equalsIgnoreCase(getString(R.string.txt_page))))
					{
						if (pageTypeArray[indexTemp].equalsIgnoreCase(getString(R.string.att_page)))
						{
							// The attachment entry goes at the end; every other page-type entry is
							// inserted at its own index at the front, ahead of the parsed outline.
							mPdfOutlinesCount.add(mPdfOutlinesCount.size(), catalogElement);
							mPdfOutlines.add(mPdfOutlines.size(), catalogElement);
						}
						else
						{
							mPdfOutlinesCount.add(indexTemp, catalogElement);
							mPdfOutlines.add(indexTemp, catalogElement);
						}						
					}
					++indexTemp;
				}
			}
		}
	}
	
	private void GetCatalogEpub()
	{
	    bookCatelog[] catelogArray = bmManager.getCatalog();
	    
		if (catelogArray == null
			|| catelogArray.length == 0)
		{
			return;
		}
		int i = 0;
		int indexStart = 0;
		int indexEnd = catelogArray.length;
		int parentId = 0;
		int[] cnt = new int[10];
		bookCatelog catelog;
		
		for (i = indexStart; i < indexEnd; ++i)
		{
			catelog = catelogArray[i];
			
			// Level 1 entries are top level; every deeper level is flattened to one level under
			// the latest level 1 entry, or under id 0 before any.
			if (catelog.level == 1)
			{
				//创建第一级目录
				MuluElement catalogElement1 = new MuluElement(String.valueOf(i), catelog.title, false, false,"00", 0,catelog.id,6, false);
				catalogElement1.setCatelogIndex(catelog.index);
				///判断它是否有下一级目录
				if (i < indexEnd-1)
				{
					int flag = catelogArray[i+1].level;
					if (catelog.level < flag)
					{
						catalogElement1.setMhasChild(true);
					}
				}
				
				parentId = i;
				//所有的子目录元素和父级目录元素都在一级目录元素中
				mPdfOutlinesCount.add(catalogElement1);
				mPdfOutlines.add(catalogElement1);
				//标志本级目录cnt
				cnt[catelog.level-1] = i;
			}
			else
			{
			   //创建二级目录
			   MuluElement catalogElement2 = new MuluElement(String.valueOf(i), catelog.title, true, false,String.valueOf(parentId), 1,catelog.id,6, false);
			   catalogElement2.setCatelogIndex(catelog.index);
			   
			   ///判断它是否有下一级目录
			   if (i < indexEnd-1)
			   {
				   int flag = catelogArray[i+1].level;
				   if (catelog.level < flag)
				   {
					  cnt[catelog.level-1] = i;
				   }
			   }
			   mPdfOutlines.add(catalogElement2);
			}			
		}		
	}
	
	/**
	 * 获取可用的页类型
	 * */
	private String[] getPageType() {
		String[] pageTypeArray = getResources().getStringArray(R.array.page_type);
		String[] pageTypeClone = null;
		if (mReadType == 0)
		{
			int value;
			int i = 0;
			int validPageTypeCounter = 0;
			for (i=1; i<=6; i++) {
				// pageInfo must hold keys 1 to 6; a missing key fails on unboxing. For {1:1, 5:3,
				// 6:200} and the rest 0, the result holds the names for types 1, 5 and 6, with
				// validPageType {0:1, 1:5, 2:6}.
				value = pageInfo.get(i);
				if (value > 0) ++validPageTypeCounter;
			}
			if (validPageTypeCounter > 0) {
				pageTypeClone = new String[validPageTypeCounter];
				validPageTypeCounter = 0;
				for (i=1; i<=6; i++) {
					value = pageInfo.get(i);
					if (value > 0) {
						pageTypeClone[validPageTypeCounter] = pageTypeArray[i];
						validPageType.put(validPageTypeCounter, i);
						++validPageTypeCounter;
					}
				}
				return pageTypeClone;
			}
			else {
				return null;
			}
		}
		else if(mReadType == 1)
		{
			int actypeSize = resData.pageType.size();
			if (actypeSize > 0)
			{
				pageTypeClone = new String[actypeSize];
				int actypeValue;
				for (int i=0; i<actypeSize; i++) {
					actypeValue = resData.pageType.get(i);
					validPageType.put(i, actypeValue);
					// Each page type from the response must be a valid index into the page_type
					// array.
					pageTypeClone[i] = pageTypeArray[actypeValue];
				}
				return pageTypeClone;
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

	public void setSeekBar(int pagetype, int vpn, int total) {
		// Book types 101 and 102 in states 0, 1 and 2 use the separate bar pair.
		if((mBookType == 101 || mBookType == 102)
				&& (mState == 1 || mState == 0 || mState == 2)) {
			setSeekBarEp(pagetype, vpn, total);
		}
		else {
		if (seekBar != null && vpn > 0)
		{
		    // Bars hold vpn - startPage. With startPage 1, total 200 and vpn 10, progress is 9 and
		    // max 199.
		    if(pagetype == 6) // 页码
		    {
				seekBar.setProgress(vpn - startPage);
				seekBarNight.setProgress(vpn - startPage);
				if (total <= 0)
				{
					readPageTip.setVisibility(View.GONE);
				}
				else {
					// The max is set only while the tip is still hidden, that is, the first time a
					// positive total arrives.
					if (readPageTip.getVisibility() == View.GONE) 
					{
						if (mBookType != 101
							&& mBookType != 102) {
							readPageTip.setVisibility(View.VISIBLE);
						}
						seekBar.setMax(total - startPage);	
						seekBarNight.setMax(total - startPage);	
					}
					readPageTip.setText(new StringBuilder(String.valueOf(vpn)).append("/").append(total));
				}
		    }
		    else 
		    {
		    	seekBar.setProgress(0);
				seekBarNight.setProgress(0);
		    	String strCurrentPage = "";
				String pageNo = getString(R.string.page_no_tip);
				// page_no_tip carries a {1} placeholder for the page number; unlisted page types
				// leave the tip empty.
				pageNo=pageNo.replace("{1}", ""+vpn);
				switch (pagetype) {
					case 1:
						strCurrentPage = new StringBuilder(getString(R.string.cov_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 2:
						strCurrentPage = new StringBuilder(getString(R.string.bok_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 3:
						strCurrentPage = new StringBuilder(getString(R.string.leg_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 4:
						strCurrentPage = new StringBuilder(getString(R.string.fow_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 5:
						strCurrentPage = new StringBuilder(getString(R.string.cat_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 9:
						strCurrentPage = new StringBuilder(getString(R.string.bac_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 8:
						strCurrentPage = new StringBuilder(getString(R.string.att_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					default:
						break;
				}
				readPageTip.setText(strCurrentPage);
		    }
		}
		}
	}

	private void setSeekBarMax(int max) {
		if (seekBarEp != null)
		{
			seekBarEp.setMax(max - startPage);	
		}
		if (seekBarEpNight != null)
		{
			seekBarEpNight.setMax(max - startPage);	
		}
	}

	private void setSeekBarProgress(int progress) {
		if (seekBarEp != null)
		{
			seekBarEp.setProgress(progress - startPage);
		}
		if (seekBarEpNight != null)
		{
			seekBarEpNight.setProgress(progress - startPage);
		}
	}
	
	public void setSeekBarEp(int pagetype, int vpn, int total) {
		
		if (seekBarEp != null && vpn > 0)
		{
		    if(pagetype == 6) // 页码
		    {
				if (total <= 0)
				{
					readPageTip.setVisibility(View.GONE);
					
					seekBarEp.setVisibility(View.GONE);
					seekBarEpNight.setVisibility(View.GONE);
				}
				else {
					if (readPageTip.getVisibility() == View.GONE) 
					{
						if (mBookType != 101
							&& mBookType != 102) {
							readPageTip.setVisibility(View.VISIBLE);
						}
						
						// Read mode 0 shows the day bar, any other mode the night bar.
						if (mReadMode == 0)
						{
							if (seekBarEp.getVisibility() == View.GONE)
							{
								seekBarEp.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (seekBarEpNight.getVisibility() == View.GONE)
							{
								seekBarEpNight.setVisibility(View.VISIBLE);
							}
						}
						setSeekBarMax(total);
					}
				}
		    	// Progress is set even when total is 0 or less and the bars are hidden.
		    	setSeekBarProgress(vpn);
		    }
		    else 
		    {
		    	seekBarEp.setProgress(0);
		    	String strCurrentPage = "";
				String pageNo = getString(R.string.page_no_tip);
				pageNo=pageNo.replace("{1}", ""+vpn);
				switch (pagetype) {
					case 1:
						strCurrentPage = new StringBuilder(getString(R.string.cov_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 2:
						strCurrentPage = new StringBuilder(getString(R.string.bok_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 3:
						strCurrentPage = new StringBuilder(getString(R.string.leg_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 4:
						strCurrentPage = new StringBuilder(getString(R.string.fow_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 5:
						strCurrentPage = new StringBuilder(getString(R.string.cat_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 9:
						strCurrentPage = new StringBuilder(getString(R.string.bac_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 8:
						strCurrentPage = new StringBuilder(getString(R.string.att_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					default:
						break;
				}
				readPageTip.setText(strCurrentPage);
		    }
		}
	}
	
	public void viewLoadingBar(int resourceId){
		// 0 shows the loading bar; any other value hides it.
		if (resourceId == 0){
			loadingImg.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingImg.setVisibility(View.GONE);
		}

	}
	
	public BitmapProvider getBitmapProvider()
	{
	    return mBitmapProvider;
	}

	
	private void setReadPageTips(int pageNum)
	{
		// 单本页码提示
		if (mBookType == 101
			|| mBookType == 102)
		{
			String sPage = getString(R.string.page_index, pageNum);
			
			bookCatelog catelog = bmManager.getChapterInfoByPageNumber(pageNum, 1);
			// With no chapter for the page, the previous title stays.
			if (catelog != null)
			{
				String sTitle = catelog.title;
				trianglePopWindow.setBookName(sTitle);
			}
			trianglePopWindow.setBookNo(sPage);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		event.getAction();
		return false;
	}
	
	private void setTouchPageTips(int point)
	{
		trianglePopWindow.setReadMode(mReadMode);
		int right;
		if(mState != 1){
			right = myEpubContentMarginParam.right;
		}else{
			right = mBitmapProvider.getBmpMarginRight() + myEpubContentMarginParam.right; 
		}
		// 按进度在左右边距之间定位提示框
		pointX = (int) (right+((screenWidth-right*2)*point/seekBarEp.getMax()));
		// The existing note says the subtraction must stay.
		pointY = screenHeight - ((myEpubContentMarginParam.bottom-36)/2+36);    //一定要减去
		trianglePopWindow.setPoint(pointX, pointY);
		// Removing first lets the popup be added again without a parent conflict and puts it on
		// top.
		readExLayout.removeView(trianglePopWindow);
		readExLayout.addView(trianglePopWindow);	
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progess, boolean fromUser)
	{
		// Adds back the startPage offset that the setters subtract.
		int pageNumber = progess+startPage;
		if (mBookType == 101
				|| mBookType == 102)
		{
			// Only user drags update the tips, so progress set from code leaves them alone.
			if (fromUser) {
				setReadPageTips(pageNumber);
				setTouchPageTips(progess);
			}
		}			
		else
		{
			if (fromUser){
				readPageTip.setText(new StringBuilder(String.valueOf(pageNumber)).append("/").append(mTotalPage));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if (mBookType == 101
				&& seekBar.getMax() > 1) {
			setReadPageTips(seekBarEp.getProgress()+startPage);
			setTouchPageTips(seekBarEp.getProgress());
		}		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int progess = seekBar.getProgress();
		if (mState == 0
			|| mState == 2) {
			// Navigation happens only on release, always as page type 6.
			mReaderViewEx.setDisplayedViewIndex(6, startPage+progess);
		}
		else if (mState == 1)
		{
			BookPagesInfo bpi = null;
			if (mBitmapProvider.getOpenStates() )
			{
				mCurlView.gotoPage(6, startPage+progess, true, (BookPagesInfo)bpi, "stopTrackingTouch0");
			}
			else
			{
				mCurlView.gotoPage(6, startPage+progess, false, (BookPagesInfo)bpi, "stopTrackingTouch1");
			}
		}
		if (mBookType == 101
			|| mBookType == 102) {
			readExLayout.removeView(trianglePopWindow);
		}
	}
	

	private HttpAsyncClient checksClient()
	{
		// Blocks the calling thread until the provider reports ready.
		while (!httpClientProvider.isReady()) 
		{
		}
		return httpClientProvider;
	}

	// 获取屏幕宽高
	public int getScreenWidth() {
		return getWindow().getWindowManager().getDefaultDisplay().getWidth();
	}

	public int getScreenHeight() {
		Rect frame = new Rect();
		// The visible frame excludes system bars, so this can be less than the display height,
		// while the width uses the full display.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.height();
	}

	/**
	 * 向前翻页
	 */
	private void goPrevPage() {
		if (mState == 0
				|| mState == 2) {
			mTagEditor.setVisibility(View.GONE);
            mNotePopViewContainer.showNoteMenuPopup(0,0,false);
			mReaderViewEx.moveToPrevious();
			mReaderViewEx.requestLayout();
		} else if (mState == 1) {
			// Page turns are skipped while a zoom gesture is active.
			if (!mInputProcessorCurl.getZoomGesture()) {

			if (mBookType != 101 && mBookType != 102) {
                mTagEditor.setVisibility(View.GONE);
                mNotePopViewContainer.showNoteMenuPopup(0,0,false);
			}
			mCurlView.setTouchBegin(1.0F, screenHeight);
			// Simulates a tap a quarter across and two thirds down so the curl animation turns the
			// page; on 1080x1920 that is (269, 1281).
			mCurlView.onSingleTapConfirmed(null, screenWidth / 4 - 1, screenHeight / 3 * 2 + 1);
			mCurlView.setTouchEnd(screenWidth / 4 - 1, screenHeight / 3 * 2 + 1);
			mCurlView.actionUp(null);
			
			}
		}
	}

	/*
	 * 向后翻页
	 */
	private void goNextPage() {
		if (mState == 0
				|| mState == 2) {
			mTagEditor.setVisibility(View.GONE);
            mNotePopViewContainer.showNoteMenuPopup(0,0,false);
			mReaderViewEx.moveToNext();
			mReaderViewEx.requestLayout();
		} else if (mState == 1) {
			if (!mInputProcessorCurl.getZoomGesture()) {
				if (mBookType != 101 && mBookType !=102) {
    			    mTagEditor.setVisibility(View.GONE);
    			    mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
    			}
				mCurlView.setTouchBegin(screenWidth, screenHeight);
				// Tap three quarters across; on 1080x1920 that is (808, 1281), since the width is
				// divided by 4 before multiplying.
				mCurlView.onSingleTapConfirmed(null, screenWidth / 4 * 3 - 2, screenHeight / 3 * 2 + 1);
				mCurlView.setTouchEnd(screenWidth / 4 * 3 - 2, screenHeight / 3 * 2 + 1);
				mCurlView.actionUp(null);
			}
		}
	}

	@Override
	public void onBackPressed() {
	    //pdf清除临时文件
	    File pdzxTemp = new File(ConstantModule.homeFolder, "pdzx_temp.epub");
	    if(pdzxTemp.exists()) {
	        pdzxTemp.delete();
        }

	    if (mupdfCore != null) {
			mupdfCore.onDestroy();
		}
	    mupdfCore = null;
	    
	    if (mReadType == 1)
	    {
    	    // 下载包文件取消下载
    	    this.stopDownload();
	    }

        // Each active note state takes the back press; only when none is active is the cache
        // deleted and the activity closed.
        if (mNoteView.mNoteStyle != 0) {
            if (mNoteView.mNoteStyle == 2) {
                if (mTagEditor != null) {
                    mTagEditor.tagEditorAction();
                }
            } else {
                noteCompleted();
            }
        } else if (mPdfNoteView != null && mPdfNoteView.getMode() == 1) {
            mPdfNoteView.setMode(0);
            setInputProcessorNoteMode(false);
        } else if (mState == 1 && mInputProcessorCurl.getNoteMode() != 0) {
            cancelNoteMode();
        } else {
            deletePdfCache();
            super.onBackPressed();
        }
	}

    private void deletePdfCache() {
        if((mBookType == 51
                || mBookType == 2
                || mBookType == 100)
                && pdfCacheFile != null) {

            //destroy pdf

            if(bmManager != null)
                bmManager.destroyPdfObj();

              //destroy file
            File pdfCache=new File(pdfCacheFile);
            // Deletes only the direct children, not the folder; listFiles gives null when the path
            // is not a folder.
            File[] lists=pdfCache.listFiles();
            if (lists != null) {
                for(int i=0;i<lists.length;i++) {
                    File file=lists[i];
                    file.delete();
                }
            }
        }
    }

}
