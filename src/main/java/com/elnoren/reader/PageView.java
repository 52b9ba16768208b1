/*
 * Shows one book page as a ViewGroup that stacks a full-page image, an optional zoomed patch
 * image, a loading image and a delayed progress spinner. A page is first blanked, then filled
 * either by setPage with a ready bitmap or by setPage with a direction, which builds an AsyncTask
 * through RenderPage that fetches the bitmap from the shared BitmapManager off the UI thread and
 * installs it in onPostExecute. For book types 101 and 102 the installed bitmap is a mutable copy
 * with the book name, an optional rule line and a "page/total" footer drawn on it. addZoomView and
 * removeZoomView start and tear down a second task that renders a larger bitmap sized to the
 * current view bounds. onLayout places the children using mImgSize, mScale and the screen size set
 * from outside.
 */
package com.elnoren.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gartetor.util.DisplayUtil;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.util.BitmapManager;

public class PageView extends ViewGroup {
    /**
     * Milliseconds the spinner stays invisible after a render starts, so that quick renders do not
     * flash it.
     */
    protected static final int PROGRESS_DIALOG_DELAY = 200;
  	protected final Context mContext;
  	/**
  	 * Both background tasks lock on this object, so a page render and a zoom render never run
  	 * against it at the same time.
  	 */
  	protected BitmapManager bmManager;
  	
    /**
     * The pending full-page render; blank and clear cancel it, and each directional setPage
     * replaces it with a new task.
     */
    protected AsyncTask<Void,Void,Integer> mDrawEntire;

    protected Bitmap mEntireBm;
    /**
     * After blank this may be the same Point object as mInitImgSize or mParentSize, or the
     * caller's size from setPage; installing a bitmap writes x and y in place, so those objects
     * change as well.
     */
    protected Point  mSize;   // Size of page at minimum zoom
    protected float  mSourceScale;
    protected ImageView mEntire; // Image rendered at minimum zoom
    protected ProgressBar mBusyIndicator;
    protected final Handler mHandler = new Handler();
    protected boolean mIsBlank;
    protected int mPageType;
    protected int mPageNumber;
    private float mScale = 1;
    private int mScreenWidth;
    private int mScreenHeight;
    protected int mBookType;
    protected boolean mUsingHardwareAcceleration;
    protected ReaderViewEx.LoadHandler mLoadHandler;
    protected BookPagesInfo mEpubBpi;
    protected int mEpubPageNo;
    public boolean mPageLoaded;
    
    /**
     * Pixel size of the last installed page bitmap; it stays 0 by 0 until one arrives, and
     * onLayout only uses positive values.
     */
    protected Point mImgSize;
    protected BookPagesInfo mBookpi;
    private Point mInitImgSize;
    private Point mParentSize; 
    
    /**
     * Header, footer and side margins are in dp and are converted with DisplayUtil.dp2px each time
     * they are drawn.
     */
    private int headerMarginTop = 20;  
    private int footerMarginBottom = 13; 
    private int marginLeft = 8;  
    private boolean hasTopLine = true; 
    private int titleColor = Color.DKGRAY; 
    private Typeface titleTypeface = Typeface.DEFAULT;  
    private Bitmap mEntireBmScale;
    /**
     * Size of the last zoom bitmap; once set, addZoomView compares the view bounds against it
     * instead of mSize, and removeZoomView resets it to null.
     */
    protected Point mSizeScale;
    /**
     * Width of the zoom render in flight, or 0 when none is running; lets addZoomView skip a
     * repeated request for the same width.
     */
    private int    mLoadingImgWidth;
    private ImageView mPatch;
    private Point  mPatchViewSize;
    private Rect   mPatchArea;
    private AsyncTask<PatchInfo,Void,PatchInfo> mDrawPatch;
	private boolean mIsDoneCalculatingPages;
	private boolean mIsDoneCalc;
	
	private ImageView mIvLoading;

  	public PageView(Context c,
  			BitmapManager manager,
  			Point parentSize,
  			Point initImgSize,            
            ReaderViewEx.LoadHandler lHandler) {
  		// Nothing is created or rendered here; blank must run before a directional setPage,
  		// because it creates mEntire and fills mSize, and the render task's onPostExecute uses
  		// both.
  		super(c);
  		this.bmManager = manager;
        mContext = c;
        mParentSize = parentSize;
        mInitImgSize = initImgSize;
        mUsingHardwareAcceleration =false;
        mImgSize = new Point(0, 0);
        mLoadingImgWidth = 0;
        mLoadHandler = lHandler;
        mPageLoaded = false;
        mIsDoneCalculatingPages=false;
        mIsDoneCalc=false;
  	}
    
    public void setmBookpi(BookPagesInfo mBookpi) {
 		this.mBookpi = mBookpi;
 	}

 	public void blank(int page) {   	
        blank(page, true);
    }

    /**
     * Returns the view to an empty state: cancels the pending render, picks a fallback size and
     * clears the images, while keeping the child views for reuse.
     */
    public void blank(int page, boolean showProg) {
        if (mDrawEntire != null) {
            mDrawEntire.cancel(true);
            mDrawEntire = null;
        }

        mIsBlank = true;
        // mSize is filled only when nothing has set it yet, preferring the initial image size over
        // the parent size, so onMeasure has a size before any bitmap exists.
        if (mSize == null) {
        	if (mInitImgSize != null) {
	        	mSize = mInitImgSize;
	        } else {
	        	mSize = mParentSize;
	        }
        }

        if (mEntire != null) {
        	mEntire.setImageBitmap(null);
        }
        if (mPatch != null) {
            mPatch.setImageBitmap(null);
        }

        // Children are created once and kept across calls; later calls only clear their bitmaps.
        // The loading image is re-added here after a shown page has removed it.
        if (mEntire == null) {
        	mEntire = new OpaqueImageView(mContext);
        	mEntire.setAdjustViewBounds(true);
            mEntire.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
        			ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(mEntire);
        }
        if (mIvLoading == null){
        	mIvLoading = new ImageView (mContext);
            mIvLoading.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
            		ViewGroup.LayoutParams.WRAP_CONTENT));
            mIvLoading.setImageResource(R.drawable.reader_page_loading);
            addView(mIvLoading);
        }

        // With showProg false no spinner is added here, but onPreExecute still adds one once a
        // render starts.
        if (showProg && mBusyIndicator == null) {
            mBusyIndicator = new ProgressBar(mContext);
        	mBusyIndicator.setIndeterminate(true);
        	mBusyIndicator.setBackgroundResource(R.drawable.busy);
        	addView(mBusyIndicator);
        }
    }

    /**
     * pageDirection 0 loads the current or recorded page, 1 the next page and -1 the previous one.
     * A null size keeps the earlier mSize.
     */
    public void setPage(int pageType, int pageNum, Point size,int pageDirection, boolean isDoneCalcPage) {
    	if (size != null) {
        	mSize = size;
        }
    	mPageLoaded= true;
        mIsBlank = false;
        mPageType = pageType;
        mPageNumber = pageNum;
        if (mUsingHardwareAcceleration) {
        	mEntire.setImageBitmap(null);
            mEntireBm = null;
        }
        // RenderPage only builds the task, so execute must follow it; an AsyncTask can run only
        // once, so each call builds a new one.
        RenderPage(pageType,pageNum,size,pageDirection,isDoneCalcPage);
        mDrawEntire.execute();

        requestLayout();
    }  
    
    protected void RenderPage(final int pageType,final int pageNum,Point size,final int pageDirection, final boolean isDoneCalc){
    	mDrawEntire = new AsyncTask<Void,Void,Integer>() {
    		// Rendered in the background and handed to mEntireBm only in onPostExecute.
    		private Bitmap mPageBm;
    		
            @Override
            protected Integer doInBackground(Void... v) {
            	// 初始化参数信息
            	PageInfo pi = new PageInfo();
             	pi.pageType = pageType;
             	pi.pageNo = pageNum;
             	
             	// The whole fetch, including the fallback retries, holds the manager lock for its
             	// full length.
             	synchronized(bmManager) {
             		// Only types 101 and 102 fetch pages in sequence from the manager; other types
             		// go straight to getBitmap with the page type and number.
             		if(mBookType == 101 || mBookType == 102) {
              			int status = bmManager.getStatus();
              			// statuses 1 and 3 mark a book that cannot be read
              			if ((status != 1) && (status != 3)) {
	                  		if(pageDirection == 0) {
	                  			if(mBookpi !=null)
	                  				mPageBm = bmManager.getPageByRecord(mBookpi);
	                  			else
	                  				mPageBm = bmManager.getCurrentPage();
	                  		} else if(pageDirection == 1) {
	                  			// mLastPageDirection is static, so this reversal check sees the
	                  			// last turn made by any PageView. On a reversal, two extra calls
	                  			// are made and their bitmaps dropped before the one that is kept.
	                  			if (mLastPageDirection == -1) {
	                  				bmManager.getNextPage();
	                  				bmManager.getNextPage();
	                  			}
	                  			mPageBm = bmManager.getNextPage();
	                  		} else if(pageDirection == -1) {
	                  			if (mLastPageDirection == 1) {
	                  				bmManager.getPrevPage();
	                  				bmManager.getPrevPage();
	                  			}
	                  			mPageBm = bmManager.getPrevPage();
	                  		}
							// Recorded only when a sequential fetch ran, so statuses 1 and 3 leave
							// the last direction unchanged.
							mLastPageDirection = pageDirection;
						}
              		}
              		
						// Falls back to direct rendering up to 3 times. If all attempts return
						// null, no page bitmap is kept and mSize keeps its previous values.
						if (mPageBm == null) {
							// retry rendering a few times
							for (int i = 0; i < 3; i++) {
								mPageBm = bmManager.getBitmap(pi);
								if (mPageBm != null) {
									break;
								}
							}
						}
					}
                	
                return 0;
            }
            
            @Override
            protected void onPreExecute() {
            	// A spinner is created only when blank did not already make one. The delayed
            	// runnable checks for null because onPostExecute may have removed the spinner
            	// before the delay ends.
            	if (mBusyIndicator == null) {
                	mBusyIndicator = new ProgressBar(mContext);
    	        	mBusyIndicator.setIndeterminate(true);
    	        	mBusyIndicator.setBackgroundResource(R.drawable.busy);
    	        	addView(mBusyIndicator);
    	        	mBusyIndicator.setVisibility(View.INVISIBLE);
    	        	mHandler.postDelayed(new Runnable() {
    	                public void run() {
    	                    if (mBusyIndicator != null)
    	                        mBusyIndicator.setVisibility(View.VISIBLE);
    	                }
    	            }, PROGRESS_DIALOG_DELAY);
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
            	// onPostExecute runs on the UI thread, so the views can be changed here; the
            	// spinner is removed after every render, whether or not it succeeded.
            	removeView(mBusyIndicator);
            	mBusyIndicator = null;
            	
            	// A null result clears the image view but keeps mSize and mImgSize from the
            	// previous page.
            	mEntireBm = mPageBm;
            	if (mEntireBm != null) {
            		mSize.x = mEntireBm.getWidth();
            		mSize.y = mEntireBm.getHeight();
            		mImgSize.x = mSize.x;
            		mImgSize.y = mSize.y;
            	}
            	
            	int bookType = bmManager.getBookType();
            	if(mEntireBm != null && (bookType == 101 || bookType == 102)){
            		// Canvas needs a mutable bitmap, so the text is drawn on an ARGB_8888 copy and
            		// the manager's own bitmap is left untouched.
            		Bitmap newBitmap = mEntireBm.copy(Config.ARGB_8888, true);
            		showTitle(newBitmap);
            		showPageNo(newBitmap);
            		mEntireBm = newBitmap;
            	}
            	mEntire.setImageBitmap(mEntireBm);
            	
            	if (pageDirection == 0) {// notify the load handler only for pages not reached by turning
            		Message msg =mLoadHandler.obtainMessage(0);
                    msg.arg1 = mPageType;
                    // For types 101 and 102, arg2 takes mEpubPageNo when it is positive and
                    // mPageNumber otherwise; obj carries mEpubBpi, which may be null.
                    if (mBookType == 101 || mBookType == 102) {
                    	if (mEpubPageNo > 0) {
                    		msg.arg2 = mEpubPageNo;
						}else{
							msg.arg2 = mPageNumber;
						}
					}else{
						msg.arg2 = mPageNumber;
					}
                    msg.obj = mEpubBpi;
                    msg.sendToTarget();
            	}
            	// The placeholder goes away once the first page is shown; only blank creates it
            	// again.
            	if (mIvLoading!=null) {
	    			removeView(mIvLoading);
	    			mIvLoading = null;
		    	}
            	invalidate();
            	requestLayout();
            }
        };
    }
    
    /**
     * Installs a ready bitmap at once, with no background task and no message to the load handler.
     * It creates mEntire itself, so blank is not needed first, but a non-null bitmap needs mSize
     * set by blank, by an earlier call or by a non-null size.
     */
    public void setPage(int pageType, int pageNum, Point size, Bitmap bitmap) {
    	if (size != null) {
        	mSize = size;
        }
    	mPageLoaded= true;
        mIsBlank = false;
        mPageType = pageType;
        mPageNumber = pageNum;
        if (mEntire == null) {
        	mEntire = new OpaqueImageView(mContext);
        	mEntire.setAdjustViewBounds(true);    
            mEntire.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
        			ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(mEntire);
        }
        if (mUsingHardwareAcceleration) {
        	mEntire.setImageBitmap(null);
            mEntireBm = null;
        }
        mEntireBm = bitmap;
        if (mEntireBm != null) {
        	mSize.x = mEntireBm.getWidth();
        	mSize.y = mEntireBm.getHeight();
        	mImgSize.x = mSize.x;
        	mImgSize.y = mSize.y;
        }
        
        int bookType = bmManager.getBookType();
    	if(mEntireBm != null && (bookType == 101 || bookType == 102)){
    		Bitmap newBitmap = mEntireBm.copy(Config.ARGB_8888, true);
    		showTitle(newBitmap);
    		showPageNo(newBitmap);
    		mEntireBm = newBitmap;
    	}
        
        mEntire.setImageBitmap(mEntireBm);
    	
        if (mIvLoading!=null) {
			removeView(mIvLoading);
			mIvLoading = null;
    	}
        
        invalidate();
        requestLayout();
    }
	/**
	 * Text alignment is CENTER, so x is the middle of the bitmap and y is the baseline. If dp2px
	 * turns 20 into 40 px and the font height is 36 px, the baseline is at 58, and the rule line,
	 * one pixel tall, lies another 10 dp lower.
	 */
	private void showTitle(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
		
		Paint paintName = new Paint();
		setTextPaint(paintName);
		paintName.setTypeface(titleTypeface);
		int fontHeight = measureTextHeight(paintName);
		int nameY = DisplayUtil.dp2px(mContext, headerMarginTop) + fontHeight / 2;
        canvas.drawText(
        		bmManager.getBookName(), 
        		bitmap.getWidth() / 2, 
        		nameY,
        		paintName);
        
        if(hasTopLine){
        	Paint paintLine = new Paint();
            setLinePaint(paintLine);
            int lineY = nameY + DisplayUtil.dp2px(mContext, 10.0F);
            canvas.drawRect(
            		DisplayUtil.dp2px(mContext, marginLeft),  
            		lineY,
            		bitmap.getWidth() - DisplayUtil.dp2px(mContext, marginLeft),
            		lineY + 1, 
            		paintLine);
        }
	}
	
	/**
	 * Affects only bitmaps decorated after the call; pages already shown keep their old title
	 * style.
	 */
	public void setPageStyle(boolean hasTopLine, int titleColor, Typeface titleTypeface){
		this.hasTopLine = hasTopLine;
		this.titleColor = titleColor;
		this.titleTypeface = titleTypeface;
	}
	
	/**
	 * Draws something like "5/120" with its baseline footerMarginBottom dp above the bottom edge.
	 * The number comes from getPage, which is mPageNumber, and nothing is drawn when the total is
	 * 0 or less.
	 */
	private void showPageNo(Bitmap bitmap){
    	Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		setTextPaint(paint);
		if(bmManager.getAllPageNum() > 0){
			canvas.drawText( 
					new StringBuilder(String.valueOf(getPage()))
							.append("/").append(bmManager.getAllPageNum()).toString(), 
							bitmap.getWidth() / 2, 
							bitmap.getHeight() - DisplayUtil.dp2px(mContext, footerMarginBottom), 
							paint);
		}
	}
	
    /**
     * Shared by the title and the footer, so both use the colour set through setPageStyle and a 15
     * dp text size.
     */
    private void setTextPaint(Paint paint){
    	paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(DisplayUtil.dp2px(mContext, 15.0F));
        paint.setColor(titleColor);
        paint.setTextAlign(Align.CENTER);
    }
    
    private void setLinePaint(Paint paint){
    	paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY); 
    }
    /**
     * Ascent is negative, so descent minus ascent is the full line height; the +1 makes up for the
     * truncating cast, as when ascent -28.1 and descent 7.4 give 35.5, cast to 35, then 36.
     */
    private int measureTextHeight(Paint paint) {
		return (int) (paint.getFontMetrics().descent - paint.getFontMetrics().ascent) + 1;
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int    w,h;
        // Only UNSPECIFIED uses the page size; EXACTLY and AT_MOST both take the size from the
        // spec. mSize must already be set, which blank or setPage ensures.
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
        case MeasureSpec.UNSPECIFIED://未指定，父容器对于子容器没有任何限制，子容器想要多大就多大
        	w = mSize.x;
        	break;
        default:
        	w = MeasureSpec.getSize(widthMeasureSpec);
        	break;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
        case MeasureSpec.UNSPECIFIED:
        	h = mSize.y;
            break;
        default:
        	h = MeasureSpec.getSize(heightMeasureSpec);
            break;
        }
        setMeasuredDimension(w, h);
        // A spec of 0 means UNSPECIFIED, so the spinner and the loading image report their natural
        // sizes for onLayout to centre.
        if (mBusyIndicator != null)
        	mBusyIndicator.measure(0, 0);
        if(mIvLoading != null)
        	mIvLoading.measure(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right-left;
        int h = bottom-top;

        if (mEntire != null) {
        	int ew = w;
        	int eh = h;
        	// At scale 1 the page image keeps the bitmap's own size on any axis where that size
        	// differs from the view: with a 1080x1920 view and a 1080x1700 bitmap it is laid out
        	// at 1080x1700. At other scales it fills the view.
        	if (mScale == 1) {
            	if (mImgSize != null && mImgSize.x > 0 && mImgSize.x != w) {
            		ew = mImgSize.x;
            	}
            }
        	if (mScale == 1) {
            	if (mImgSize != null && mImgSize.y > 0 && mImgSize.y != h) {
            		eh = mImgSize.y;
            	}
            }
        	mEntire.layout(0,0, ew,eh);
        }

        // The zoom patch always covers the whole view, because its bitmap is rendered at the
        // view's size.
        if (mPatch != null) {
            mPatch.layout(0,0, w,h);
        }

        if(mIvLoading != null){
        	int iw = mIvLoading.getMeasuredWidth();
    	 	int ih = mIvLoading.getMeasuredHeight(); 
    	 	int l = right-left;  
			int t = bottom-top;
			// The centring width and height are capped at the screen size from setScreenWH, so a
			// zoomed view wider than the screen still centres on screen. With the default of 0,
			// any positive size becomes 0.
			if(w > mScreenWidth)
				l = mScreenWidth;
			if(h > mScreenHeight)
				t = mScreenHeight;
	        l = (l - iw)/2;
	        int r = l + iw;
	        // The loading image sits above the vertical middle by its own height plus 10 px; the
	        // spinner below sits the same distance under it.
	        t = t / 2 - ih - 10;
    	 	int b = t + ih;
    	 	mIvLoading.layout(l, t, r, b);
        }
        
        if (mBusyIndicator != null) {
        	int bw = mBusyIndicator.getMeasuredWidth();
        	int bh = mBusyIndicator.getMeasuredHeight(); 
        	int l = right-left;  
			int t = bottom-top;
			if(w > mScreenWidth)
				l = mScreenWidth;
			if(h > mScreenHeight)
				t = mScreenHeight;
	        l = (l - bw)/2;
	        int r = l + bw;
	        // With a 1920 px height and a 48 px spinner, its top lands at 960 + 48 + 10 = 1018.
	        t = t / 2 + bh + 10;
        	int b = t + bh;
        	mBusyIndicator.layout(l, t, r, b);    
        }
    }

    public int addZoomView() {
    	    	
    	// Returns -1 when the view has no area, -2 when a patch of the same width is still
    	// rendering, and 0 otherwise, whether or not a render was started.
    	int result = -2;
    	
    	// Patch view visible area
    	final Rect viewArea = new Rect(getLeft(),getTop(),getRight(),getBottom());
    	if (viewArea.width() <= 0 || viewArea.height() <= 0) {
			result = -1;
			return result;
		}
    	
    	final Point imgSize;
        if (mSizeScale == null) {
        	imgSize = mSize;
        } else {
        	imgSize = mSizeScale;
        }
    	// A render starts only when both width and height differ from the last image size; for
    	// example, a 2160x3400 view over a 1080x1700 page renders, and a second call after that
    	// render has filled mSizeScale with 2160x3400 does nothing.
    	if (viewArea.width() != imgSize.x && viewArea.height() != imgSize.y) {
	    	if (mLoadingImgWidth > 0 && mLoadingImgWidth == viewArea.width()) {
	    		// a patch of this width is already being drawn
	    		return result;
			}
	        	
	        if (mDrawPatch != null) {
	        	mDrawPatch.cancel(true);
	        	mDrawPatch = null;
			}
	
	    	if (mPatch == null) {
	        	mPatch = new OpaqueImageView(mContext);
	            mPatch.setAdjustViewBounds(true);
	            mPatch.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
	            		ViewGroup.LayoutParams.WRAP_CONTENT));
	            addView(mPatch);
	        } else {
	            mPatch.setImageBitmap(null);
	        }
	        
	        // Any earlier zoom bitmap is recycled before a new render starts.
	        if (mEntireBmScale != null && mEntireBmScale.isRecycled() == false) {
				mEntireBmScale.recycle();
				mEntireBmScale = null;
			}
	        
	        mDrawPatch = new AsyncTask<PatchInfo,Void,PatchInfo>() {
	        	
	        	@Override
	            protected PatchInfo doInBackground(PatchInfo... v) {    
	        		synchronized (bmManager) {
	        			if(bmManager != null){
		        			PageInfo pi = new PageInfo();
		                	pi.pageType = mPageType;
		                	pi.pageNo = mPageNumber;
		        			try{
		        				v[0].bm = bmManager.getZoomBitmap(pi, v[0].patchArea.width(), v[0].patchArea.height());
		        			}catch (OutOfMemoryError e) {
		        				Log.d("test1", "OutOfMemoryError");
							}

	        			}
	        		}
	        		
	                return v[0];
	            }
	            
	            @Override
	            protected void onPostExecute(PatchInfo v) {
	            	// Cleared first, so a later request for the same width can render again.
	            	mLoadingImgWidth = 0;
	            	
	                if (v.bm != null) {
	                	if (mSizeScale == null) {
	                		mSizeScale = new Point(0, 0);
	                	}
	                	mSizeScale.x = v.bm.getWidth();
	                	mSizeScale.y = v.bm.getHeight();
	                }
	                mPatchViewSize = v.patchViewSize;
	                mPatchArea = v.patchArea;
	                mPatch.setImageBitmap(v.bm);
	                invalidate();
	            }
	        };
	        
	        // Recorded before execute, so a repeat call made during the render is skipped.
	        mLoadingImgWidth = viewArea.width();
	        mDrawPatch.execute(new PatchInfo( mEntireBmScale, null, viewArea));
    	}
    	result = 0;
        return result;
    }
    
    /**
     * Cancels any zoom render and resets the zoom sizes, so addZoomView compares against mSize
     * again and the page image shows through the empty patch.
     */
    public void removeZoomView() {
    	
    	if (mDrawPatch != null) {
    		mDrawPatch.cancel(true);
    		mDrawPatch = null;
		}
		mLoadingImgWidth = 0;
		mSizeScale = null;
		mPatchViewSize = null;
		mPatchArea = null;
        if (mPatch != null) {
        	mPatch.setImageBitmap(null);
        }
        
        if (mEntireBmScale != null && mEntireBmScale.isRecycled() == false) {
			mEntireBmScale.recycle();
			mEntireBmScale = null;
		}
    }
    
    public int getPage() {
    	return mPageNumber;
    }

    public Point getImgSize() {
    	return mImgSize;
    }

    /**
     * Cancels the page render and recycles the full-page bitmap; the ImageView itself is left as
     * it is.
     */
    public void clear() {
        if (mDrawEntire != null) {
        	mDrawEntire.cancel(true);
        	mDrawEntire = null;
        }
        if (mEntireBm != null && !mEntireBm.isRecycled()) {
        	mEntireBm.recycle();
        	mEntireBm = null;
        }    
    }

    @Override
    public boolean isOpaque() {
    	return true;
    }
    public void setScale(float s) {
    	mScale = s;
    }
    
    public void setScreenWH(int sw, int sh) {
    	mScreenWidth = sw;
    	mScreenHeight = sh;
    }
    
    public void setBookType(int bookType) {
    	mBookType = bookType;
    }
    
    public void setEpubBpi(BookPagesInfo bpi) {
    	mEpubBpi = bpi;
    }
    
    public void setDoneCalculatingPages(boolean isCalc) {
    	mIsDoneCalculatingPages = isCalc;
    }
    
    public void setDoneCalc(boolean isCalc) {
    	mIsDoneCalc = isCalc;
    }
    
    public BookPagesInfo getEpubBpi() {
    	return mEpubBpi;
    }
    
    public int getEpubPageNo() {
    	return mEpubPageNo;
    }

    /**
     * Snapshots the page image view through its drawing cache; createBitmap makes a copy, so the
     * cache can be turned off again. Returns null when mEntire was never created.
     */
    public Bitmap getBitmap() {
    	Bitmap bm = null;
    	if (mEntire != null) {
    		mEntire.setDrawingCacheEnabled(true);
        	bm = Bitmap.createBitmap(mEntire.getDrawingCache());
        	mEntire.setDrawingCacheEnabled(false);
    	}
    	return bm;
    }
    
	/**
	 * Static, so the direction of the last turn is shared by every PageView and survives when a
	 * view is blanked.
	 */
	protected static int mLastPageDirection = 0;
}
