/*
 * An OpenGL page-turning view for a document reader. It keeps five CurlMesh objects (left page,
 * right page, the curling page and two backgrounds), fills them with bitmaps and settings from a
 * BitmapProvider, and hands them to a CurlRenderer that draws only when requestRender is called.
 * Taps, scrolls and touch events start a curl through startCurl, and updateCurlPos and setCurlPos
 * shape it. On release, canDragOver decides whether the page finishes turning or springs back.
 * startAnimation then sets a target, and onDrawFrame moves the pointer toward it each frame until
 * the duration ends, swaps the meshes and calls onAnimationFinish. Pinch and scroll change
 * mZoomValue and pan offsets that are shared with the renderer. onPageSizeChanged has to run
 * before any page loads, because updateBitmaps does nothing while the page size is not positive.
 */
package com.elnoren.reader.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.elnoren.reader.document.BitmapInfo;
import com.elnoren.reader.document.BookPagesInfo;

public class CurlView extends GLSurfaceView implements CurlRenderer.Observer {
	/**
	 * View-mode value for setViewMode; one-page mode keeps left-side meshes out of the renderer.
	 */
	public static final int SHOW_ONE_PAGE = 1;

	/**
	 * View-mode value for setViewMode; any value other than these two is ignored there.
	 */
	public static final int SHOW_TWO_PAGES = 2;

	/**
	 * The view's source of page bitmaps, margins and layout, and the receiver of its navigation
	 * and UI messages; most methods here call it without a null check once a curl or load is under
	 * way.
	 */
	public interface BitmapProvider {
		public void gotoPage(int type,int pn,boolean twoPage,BookPagesInfo bpi);
		public void gotoPage(int type,int pn,int twoPage,BookPagesInfo bpi);
		public BitmapInfo getInitPrevBitmap(String flag);
		public void onRefreshViewFinish();
		public void onAnimationStart(int type);
		public void onAnimationFinish(int type,int pageType,boolean isDrag);
		public boolean isCanNext();
		public BitmapInfo getInitNextBitmap(int page);
		
		public BitmapInfo getInitCurBitmap(String flag);
		public void curlAnimationBack(int type);
		public void setScreenSize(int w,int h);
		public boolean isEndPage();
		public Bitmap getViewBitmap(int width,int height,float zoomValue);
		public void setBackgroundColor(int color);
		
		public void setZoomEnd(boolean end);
		public Rect getPageMeshMargin();
		public Rect getEpubMargin();
		public int getEpubMarginLeft();
		public int getEpubMarginRight();
		public String getPageInfo();
		public void refreshMesh();
		public String getBookName();
		public void sendMessageJumpPage(int x,int y);
		public void sendMessageViewBar();
		public void sendMessageViewBar(int x);
		public void sendMessageLoading(int x);
		public void refreshNotePosition(String flag);
		public void zoomEpubFont(int width); 
		public void showHint(int type,String reBound);
		public BitmapInfo getNextBitmap();
		public BitmapInfo getPrevBitmap();
		public boolean isCanPrev();
		public BitmapInfo getBackgroundBitmap(int width,int height);
		public void clearCachePage(int type);
		public BitmapInfo getInitNextBitmap(String flag);
	}
	
	/**
	 * Receives the new view size from onSizeChanged, after a render has been requested.
	 */
	public static interface SizeChangedObserver {
		public void onSizeChanged(int w, int h);
	};

	/**
	 * The five mesh references swap roles during a curl: startCurl trades the spare curl mesh with
	 * a page mesh, and onDrawFrame trades them back when the animation ends.
	 */
	protected CurlMesh mPageLeft;
	protected CurlMesh mPageRight;
	protected CurlMesh mPageCurl;
	protected CurlMesh mPageBackground;
	protected CurlMesh mPageBackgroundLeft;

	protected BitmapProvider mBitmapProvider;

	private SizeChangedObserver mSizeChangedObserver;

	/**
	 * Page counter changed by finished or cancelled curls; setBitmapProvider sets it to 1,
	 * gotoPage sets it to the target page, and onDrawView sets it to 0 when there is no provider.
	 */
	protected int mCurrentIndex = 1;
	/**
	 * Stays -1 until onPageSizeChanged, and updateBitmaps skips all work while either size is not
	 * positive.
	 */
	protected int mPageBitmapWidth = -1;
	protected int mPageBitmapHeight = -1;
	/**
	 * Pan bookkeeping shared by onScale and onScroll: mMarginWidth and mMarginHeight track the
	 * zoomed content edge, and mMarginX and mMarginY collect the scroll steps applied so far.
	 */
	private int mMarginWidth = 0;
	private int mMarginHeight = 0;
	private int mMarginX = 0;
	private int mMarginY = 0;
	/**
	 * Default mesh margins used by init for the background meshes; setPageMeshMargin replaces all
	 * four with the provider's values on every page-size change.
	 */
	protected int mMarginLeft = 29;
	protected int mMarginTop = 0;
	protected int mPageMarginRight = 34;
	protected int mMarginBottom = 0;

	private int mViewMode = SHOW_ONE_PAGE;
	/**
	 * When false, addCurlMesh skips every mesh flagged as a left page, so only the right side is
	 * drawn.
	 */
	protected boolean mRenderLeftPage = false;

	private boolean mAllowLastPageCurl = true;

	protected static final int CURL_NONE = 0;

	protected static final int CURL_LEFT = 1;

	protected static final int CURL_RIGHT = 2;

	protected static final int SET_CURL_TO_LEFT = 1;

	protected static final int SET_CURL_TO_RIGHT = 2;

	/**
	 * Side currently curling; onDrawFrame puts it back to CURL_NONE when an animation ends, and
	 * updateBitmaps treats any positive value as a curl in progress.
	 */
	protected int mCurlState = CURL_NONE;
	
	protected int mCurlDirectX = 0;

	/**
	 * Anchor at a page edge; curl direction is measured from it, and its y becomes the y of the
	 * animation target.
	 */
	protected PointF mDragStartPos = new PointF();

	/**
	 * Last pointer position in renderer coordinates, set by storePointerPostion and moved frame by
	 * frame during animation.
	 */
	protected PointerPosition mPointerPos = new PointerPosition();

	protected PointF mCurlPos = new PointF();

	protected PointF mCurlDir = new PointF();

	/**
	 * True from startAnimation until onDrawFrame sees the duration has passed; taps and touches
	 * are ignored while it is set.
	 */
	protected boolean mAnimate = false;

	protected PointF mAnimationSource = new PointF();

	protected PointF mAnimationTarget = new PointF();
	protected long mAnimationStartTime;

	/**
	 * Length of a curl animation in milliseconds.
	 */
	protected long mAnimationDurationTime = 300;

	private boolean mEnableTouchPressure = false;
	
	/**
	 * Side the curl mesh settles on when the animation ends, set by the setAnimationTarget
	 * overloads.
	 */
	protected int mAnimationTargetEvent;
	
	protected CurlRenderer mRenderer;
	

	/**
	 * Result of canDragOver at release; onDrawFrame uses it to decide whether a finished curl
	 * moves mCurrentIndex and passes it on to onAnimationFinish.
	 */
	protected boolean mCanDragOver = false;
	
	/**
	 * Set on every page-size change so that drawBackground reloads the background even when one
	 * already exists.
	 */
	protected boolean mIsPageSizeChange = false;
	
	protected BitmapInfo mBook_bg = null;
	private Bitmap mBook_bg_mark = null;
	private Bitmap mBmpNoteList = null;
	private Bitmap mBmpBookmarkList = null;
	private Bitmap mBmpCategory = null;
	private Bitmap mBmpSetting = null;
	private Bitmap mBmp_progressbar_point = null;
	private int mProgressbar_back = 0xffebebeb;
	private int mProgressbar_fore = 0xffefae5a;
	private int mBlankColor = -1;
	private int mProgressbar_value = 1;
	private int mProgressbar_max = 1;
	
	private int mSpace = 9;
	private int headerMarginTop = 20;
	private int footerMarginBottom = 13;
	private int headerfooterFontSize = 15;
	private float mDensity = 1;
	
	/**
	 * Alpha for the back face of the curling page, handed to non-background meshes in
	 * setPageParameters.
	 */
	private double mBackFaceAlpha=0.2f;
	
	/**
	 * Takes effect only when setPageParameters next runs on a mesh.
	 */
	public void  setPageBackFaceAlpha(final double fClr)
	{
	 mBackFaceAlpha=fClr;
	}
	
	/**
	 * With pressure enabled, updateCurlPos multiplies the curl radius by max(1 - pressure, 0), so
	 * a pressure of 1 gives a flat fold with radius 0.
	 */
	public void setEnableTouchPressure(boolean enableTouchPressure) 
		{
			mEnableTouchPressure = enableTouchPressure;
		}
	/**
	 * Delegates to the renderer, which exists from construction onward.
	 */
	public void setMargins(float left, float top, float right,float bottom)
	{
		mRenderer.setMargins(left, top, right, bottom);
	}
	
	
	
	/**
	 * Redraws at once, since the view renders only on request.
	 */
	public void setBackgroundColor(int color) 
	{
		mRenderer.setBackgroundColor(color);
		requestRender();
	}
	
	/**
	 * Restarts the page counter for the new provider.
	 */
	public void setBitmapProvider(BitmapProvider bitmapProvider) 
	{
		mBitmapProvider = bitmapProvider;

		mCurrentIndex = 1;
	}
	
	public void setAllowLastPageCurl(boolean allowLastPageCurl)
	{
		mAllowLastPageCurl = allowLastPageCurl;
	}
	
	public void setRenderLeftPage(boolean renderLeftPage) 
	{
		mRenderLeftPage = renderLeftPage;
	}
	
	public void setSizeChangedObserver(SizeChangedObserver observer) 
	{
		mSizeChangedObserver = observer;
	}
	
	/**
	 * Keeps mRenderLeftPage in step with the mode, so two-page mode draws left meshes and one-page
	 * mode does not.
	 */
	public void setViewMode(int viewMode) {
		switch (viewMode)
		{
			case SHOW_ONE_PAGE:
				
				mViewMode = viewMode;
				setRenderLeftPage(false);
				mRenderer.setViewMode(SHOW_ONE_PAGE);
				break;

			case SHOW_TWO_PAGES:
				mViewMode = viewMode;	
				setRenderLeftPage(true);
				mRenderer.setViewMode(SHOW_TWO_PAGES);
				break;

			default:
				break;
		}
	}
	
	public CurlView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	
	}
	
	/**
	 * Density scales header and footer text in the meshes. RENDERMODE_WHEN_DIRTY draws a frame
	 * only after requestRender, which is why every state change in this class ends with that call.
	 * Page meshes get 20 rows for a smooth bend, and the background meshes get 10. The left
	 * background mirrors the right margins.
	 */
	private void init(Context context) 
	{
		mDensity = context.getResources().getDisplayMetrics().density;
		mRenderer = new CurlRenderer(this);
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		int rows = 20;	
		mPageLeft = new CurlMesh(rows,mBitmapProvider);
		mPageRight = new CurlMesh(rows,mBitmapProvider);
		mPageCurl = new CurlMesh(rows,mBitmapProvider);
		mPageLeft.setFlipTexture(false);
		mPageRight.setFlipTexture(false);

		mPageBackground = new CurlMesh(10,mBitmapProvider);
		mPageBackground.setFlipTexture(false);
		mPageBackground.setPageMeshMargin(mMarginLeft, mMarginTop,mPageMarginRight, mMarginBottom);
		mPageBackgroundLeft = new CurlMesh(10,mBitmapProvider);
		mPageBackgroundLeft.setFlipTexture(false);
		mPageBackgroundLeft.setPageMeshMargin(mPageMarginRight, mMarginTop,mMarginLeft, mMarginBottom);		 
	 
	}
	
	/**
	 * Applies the style to four meshes; mPageBackgroundLeft is not included.
	 */
	public void setPageStyle(boolean isTitle,int textColor,Typeface typeface)
	{
		mPageLeft.setPageStyle(isTitle,textColor,typeface);
		mPageRight.setPageStyle(isTitle,textColor,typeface);
		mPageCurl.setPageStyle(isTitle,textColor,typeface);
		mPageBackground.setPageStyle(isTitle,textColor,typeface);
	}
	/**
	 * A new GL surface loses its textures, so all five meshes reset theirs and reload on the next
	 * draw.
	 */
	@Override
	public void onSurfaceCreated() 
	{
		mPageLeft.resetTexture();
		mPageRight.resetTexture();
		mPageCurl.resetTexture();
		mPageBackground.resetTexture();
		mPageBackgroundLeft.resetTexture();
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		
		requestRender();

		if (mSizeChangedObserver != null) 
		{
			mSizeChangedObserver.onSizeChanged(w, h);
		}
	}

	/**
	 * The order matters. The size is stored first because updateBitmaps checks it, the provider
	 * learns the screen size before margins are read from it, and the meshes get a screen one
	 * pixel larger in each direction. The provider's margins are applied before the background is
	 * drawn, which happens only when a margin is non-zero, and updateBitmaps(0) then rebuilds the
	 * renderer's mesh list.
	 */
	@Override
	public void onPageSizeChanged(int width, int height) 
	{
			mPageBitmapWidth = width;
			mPageBitmapHeight = height;
			mBitmapProvider.setScreenSize( width, height);
			mPageLeft.setScreen(width + 1, height+1);
			mPageRight.setScreen(width + 1, height+1);
			mPageCurl.setScreen(width + 1, height+1);		
			
			setPageMeshMargin();
			mPageLeft.setPageMeshMargin(mMarginLeft, mMarginTop,mPageMarginRight, mMarginBottom);
			mPageRight.setPageMeshMargin(mMarginLeft, mMarginTop,mPageMarginRight, mMarginBottom);
			mPageCurl.setPageMeshMargin(mMarginLeft, mMarginTop,mPageMarginRight, mMarginBottom);
			mIsPageSizeChange = true;
			if((mMarginLeft != 0) || (mMarginTop != 0)||(mPageMarginRight != 0)||(mMarginBottom != 0)){
				drawBackground();
			}
			updateBitmaps(0);
			
	}

	/**
	 * Called by the renderer for each frame; it does work only while an animation is running.
	 */
	@Override
	public void onDrawFrame() 
	{
		if (mAnimate)
		{
			long currentTime = System.currentTimeMillis();
			// Animation over: the curl mesh settles on the target side, and the mesh it replaces
			// becomes the new spare curl mesh.
			if (currentTime >= mAnimationStartTime + mAnimationDurationTime) 
			{
				int curType = mCurlState;
				int viewState = 1;
				// The curl ends on the right page. A backward curl that completed moves the
				// counter back one; a cancelled forward curl leaves it alone because actionUp
				// already adjusted it.
				if (mAnimationTargetEvent == CURL_RIGHT) 
				{
					CurlMesh right = mPageCurl;
					CurlMesh curl = mPageRight;	
					right.setRect(mRenderer.getPageRect(CURL_RIGHT),true);
					right.setFlipTexture(false);	
					right.reset();	
														
					mRenderer.removeCurlMesh(curl);
					
					mPageCurl = curl;
					mPageRight = right;	
					viewState = mPageRight.getViewState();
					if (mCurlState == CURL_LEFT && mCanDragOver)
					{
						mCurrentIndex--;
					}	
				}else if (mAnimationTargetEvent == CURL_LEFT)
				{
					CurlMesh left = mPageCurl;
					CurlMesh curl = mPageLeft;					
					left.setRect(mRenderer.getPageRect(CURL_LEFT),true);
					left.setFlipTexture(false);	
					left.reset();
					
					mRenderer.removeCurlMesh(curl);
					
					if (!mRenderLeftPage) 
					{
						mRenderer.removeCurlMesh(left);
						
					}	
					mPageCurl = curl;
					mPageLeft = left;	
					viewState = mPageLeft.getViewState();
					if (mCurlState == CURL_RIGHT && mCanDragOver)
					{
						mCurrentIndex++;
					}
				}
				// State goes back to idle before the callback, so the provider sees a view that
				// accepts new taps; the callback gets the side captured before the reset.
				mCurlState = CURL_NONE;
				mAnimate = false;
				requestRender();
				mBitmapProvider.onAnimationFinish(curType,viewState,mCanDragOver);
				
			} else {
				// The pointer is rebuilt from the source each frame. With a 300 ms duration and 75
				// ms elapsed, the fraction is 0.25 and t is 0.5, so the page is halfway there:
				// fast at first, slower near the end.
				mPointerPos.mPos.set(mAnimationSource);
				// progress eased by the square root of the elapsed fraction
				float t = (float) Math.sqrt((double) (currentTime - mAnimationStartTime) / mAnimationDurationTime);
				mPointerPos.mPos.x += (mAnimationTarget.x - mAnimationSource.x) * (t);
				mPointerPos.mPos.y += (mAnimationTarget.y - mAnimationSource.y) * (t);
				updateCurlPos(mPointerPos);
				
			}
		}
	 	
	}


	/**
	 * Clamps the curl to the page rectangle, normalizes the direction and bends mPageCurl. In
	 * one-page mode a left curl also uses the right rectangle, because the curl mesh lies over the
	 * right page.
	 */
	protected void setCurlPos(PointF curlPos,PointF curlDir, double radius)
	{
		if ((mCurlState == CURL_RIGHT)|| ((mCurlState == CURL_LEFT)&&(mViewMode==SHOW_ONE_PAGE)))
		{
			 RectF pageRect = mRenderer.getPageRect(CURL_RIGHT);
			// At or past the right edge there is nothing to fold, so the page is drawn flat.
			if (curlPos.x >= pageRect.right)
			{
				mPageCurl.reset();
				requestRender();
				return;
			}

			
			if (curlPos.x < pageRect.left) 
			{
				curlPos.x = pageRect.left;
			}

			// leftx is where the fold line meets the left edge's x. If it falls outside the top
			// value (negative y direction) or the bottom value (positive), the direction is
			// replaced by one perpendicular to the line from the curl point to that corner, so the
			// fold passes exactly through the corner.
			if (curlDir.y != 0) 
			{
				float diffX = curlPos.x - pageRect.left;
				float leftx = curlPos.y + curlDir.x * diffX / curlDir.y;
				if (curlDir.y < 0 && leftx < pageRect.top)
				{
					curlDir.x = curlPos.y - pageRect.top;
					curlDir.y = pageRect.left - curlPos.x;
				}
				else if (curlDir.y > 0 && leftx > pageRect.bottom)
				{
					curlDir.x = pageRect.bottom - curlPos.y;
					curlDir.y = curlPos.x - pageRect.left;
				}
			}
		} else if (mCurlState == CURL_LEFT) 
		{
			 RectF pageRect = mRenderer.getPageRect(CURL_LEFT);
	
			if (curlPos.x <= pageRect.left) 
			{	
				mPageCurl.reset();
				requestRender();
				return;
			}

			
			if (curlPos.x > pageRect.right)
			{
				curlPos.x = pageRect.right;
			}

			// The same corner rule mirrored onto the right edge for a curl on the left page.
			if (curlDir.y != 0) 
			{
				float diffX = curlPos.x - pageRect.right;
				float rightx = curlPos.y + curlDir.x * diffX / curlDir.y;
				if (curlDir.y < 0 && rightx < pageRect.top)
				{
					curlDir.x = pageRect.top - curlPos.y;
					curlDir.y = curlPos.x - pageRect.right;
				}
				else if (curlDir.y > 0 && rightx > pageRect.bottom) 
				{
					curlDir.x = curlPos.y - pageRect.bottom;
					curlDir.y = pageRect.right - curlPos.x;
				}
			}
		}

		// For example, a direction of (3, 4) has length 5 and becomes (0.6, 0.8). A zero-length
		// direction cannot orient a fold, so the page stays flat.
		double dist = Math.sqrt(curlDir.x * curlDir.x + curlDir.y * curlDir.y);
		if (dist != 0.0) 
		{
			curlDir.x /= dist;
			curlDir.y /= dist;
			mPageCurl.curl(curlPos, curlDir, radius);
		} else 
		{
			mPageCurl.reset();
		}
		requestRender();
	}

	
	
	
	/**
	 * The provider is told first. All page meshes are then removed and re-added in the new
	 * arrangement, with the curl mesh added last.
	 */
	protected void startCurl(int page) 
	{
		mBitmapProvider.onAnimationStart(page);
		switch (page) {
			case CURL_LEFT: 
			{
				
				{	
					
					// Backward curl: the mesh showing the left (previous) page becomes the curl,
					// and the spare becomes the left page, loaded with the page before it. The
					// curl starts on the right rectangle in one-page mode and on the left
					// rectangle in two-page mode.
					removeAllCurlMesh();
					CurlMesh curl = mPageLeft;
					mPageLeft = mPageCurl;
					mPageCurl = curl;
					if(mBitmapProvider.isCanPrev())
					{
						BitmapInfo bitmap = mBitmapProvider.getPrevBitmap();
						int rt = setPageParameters(mPageLeft,bitmap,"L-curl");
						// A result of -1 is logged as out of memory; the provider clears a cache
						// page and the bitmap is loaded once more, and the second result is not
						// checked.
						if(rt == -1)
						{
							mBitmapProvider.clearCachePage(1);
							setPageParameters(mPageLeft,bitmap,"L-curl-reset");
						}
						mPageLeft.setRect(mRenderer.getPageRect(CURL_LEFT),true);
						mPageLeft.setFlipTexture(false);
						addCurlMesh(mPageLeft, true);						
					}	
					if(mBitmapProvider.isCanNext())
					{
						mPageRight.setRect(mRenderer.getPageRect(CURL_RIGHT),true);
						addCurlMesh(mPageRight, false);						
					}
					if (mViewMode == SHOW_ONE_PAGE)
					{						
						mPageCurl.setRect(mRenderer.getPageRect(CURL_RIGHT),true);
						mPageCurl.setFlipTexture(false);
						
					}
					else
					{						
						mPageCurl.setRect(mRenderer.getPageRect(CURL_LEFT),true);
						mPageCurl.setFlipTexture(false);					
					}				
					addCurlMesh(mPageCurl, false);
					mCurlState = CURL_LEFT;	
				} 
				
				break;
			}
			case CURL_RIGHT: 
			{
				{	
					
					// Forward curl: the mesh showing the current right page becomes the curl, and
					// the spare becomes the right page, loaded with the next bitmap.
					removeAllCurlMesh();
					CurlMesh curl = mPageRight;
					mPageRight = mPageCurl;
					mPageCurl = curl;
					if(mBitmapProvider.isCanPrev())
					{
						mPageLeft.setRect(mRenderer.getPageRect(CURL_LEFT),true);
						addCurlMesh(mPageLeft, true);	
						
					}
					if(mBitmapProvider.isCanNext())
					{
						BitmapInfo bitmap = mBitmapProvider.getNextBitmap();
						int rt = setPageParameters(mPageRight,bitmap,"R-curl");
						if(rt == -1)
						{
							mBitmapProvider.clearCachePage(2);
							setPageParameters(mPageRight,bitmap,"R-curl-reset");
						}
						mPageRight.setRect(mRenderer.getPageRect(CURL_RIGHT),true);
						mPageRight.setFlipTexture(false);
						addCurlMesh(mPageRight, false);												
					}
																
					mPageCurl.setRect(mRenderer.getPageRect(CURL_RIGHT),true);
					mPageCurl.setFlipTexture(false);
					addCurlMesh(mPageCurl, false);
					mCurlState = CURL_RIGHT;
				} 
			}
		}	
	
	}
	
	/**
	 * Copies the view's current decoration settings into a mesh, then loads the bitmap. The flag
	 * "BG" marks background meshes, which get progress -1 and skip the bookmark bar and back-face
	 * alpha. Any other flag is used only in log messages. The return value is mesh.setBitmap's
	 * result, and callers retry once when it is -1. A null bitmap is logged but still passed on.
	 */
	protected int setPageParameters(CurlMesh mesh,BitmapInfo bitmap,String flag)
	{
		if(!flag.equals("BG"))
		{
			mesh.setProgressMax(mProgressbar_max);
			mesh.setProgressValue(mProgressbar_value);
			mesh.setBitmapBar(mBook_bg_mark);
			mesh.setBackFaceAlpha(mBackFaceAlpha);
		}else
		{
			mesh.setProgressValue(-1);
		}
		mesh.setEpubContentMargin(mBitmapProvider.getEpubMargin());
		mesh.setBitmapProgressBar(mProgressbar_fore, mProgressbar_back,mBmp_progressbar_point);
		mesh.setBlankPageColor(mBlankColor);		
		mesh.setBitmapTopToolBarLeft(mBmpCategory);
		mesh.setBitmapTopToolBarRight(mBmpBookmarkList,mBmpNoteList,mBmpSetting,mSpace);
		mesh.setHearderFooterMargin(headerMarginTop, footerMarginBottom);
		mesh.setHearderFooterFontSize(headerfooterFontSize);
		mesh.setHearderFooterDensity(mDensity);
		int rt = mesh.setBitmap(bitmap);
		if(rt == -1)
		{
			Log.w("load-Bitmap","CurlView, flag ="+flag  +", rt =" + rt  + ", update mesh OutOfMemoryError: index ="+ mCurrentIndex);
		}
		if(bitmap == null)
		{
			Log.w("load-Bitmap","CurlView, flag ="+flag  +", bmp =null.");
		}
		return rt;
	}
	
	/**
	 * Removes the three page meshes only; background meshes stay in the renderer.
	 */
	protected void removeAllCurlMesh()
	{
		 mRenderer.removeCurlMesh(mPageLeft);
		 mRenderer.removeCurlMesh(mPageRight);
		 mRenderer.removeCurlMesh(mPageCurl);
	}
	
	/**
	 * Every mesh is flattened before it is added. Left-page meshes are added only when
	 * mRenderLeftPage is set.
	 */
	protected void addCurlMesh(CurlMesh curlMesh,boolean isLeftPage)
	{		
		curlMesh.reset();
		if(isLeftPage){
			if(mRenderLeftPage) 
				mRenderer.addCurlMesh(curlMesh);
		}else
		{
			mRenderer.addCurlMesh(curlMesh);
		}		
	}
	
	/**
	 * Type 0 rebuilds the renderer's mesh list (remove all, then re-add); any other type only
	 * reloads bitmaps and rectangles into meshes already present, as onRender does. Nothing
	 * happens without a provider and a known page size.
	 */
	protected void updateBitmaps(int type)
	{		
	
		if((mBitmapProvider != null)&&(mPageBitmapWidth>0)&&(mPageBitmapHeight>0))
		{
			if(type == 0)
				removeAllCurlMesh();
			// Makes sure the provider's cache is cleared at most once per call, even if the right
			// and left loads both fail.
			boolean isRelease = false;
			if(mBitmapProvider.isCanNext())
			{	
				BitmapInfo pageRightBmp = mBitmapProvider.getInitCurBitmap("R");				
				int rt= setPageParameters(mPageRight,pageRightBmp,"R");
				if(rt == -1)
				{
					mBitmapProvider.clearCachePage(1);
					isRelease = true;
					setPageParameters(mPageRight,pageRightBmp,"R");
				}
				mPageRight.setRect(mRenderer.getPageRect(CURL_RIGHT),true);	
				if(type == 0)
					addCurlMesh(mPageRight, false);
			}
			if(mBitmapProvider.isCanPrev())
			{
				BitmapInfo pageLeftBmp = mBitmapProvider.getInitPrevBitmap("L");
				int rt=setPageParameters(mPageLeft,pageLeftBmp,"L");
				if(rt == -1)
				{		
					if(!isRelease)
						mBitmapProvider.clearCachePage(1);
					setPageParameters(mPageLeft,pageLeftBmp,"L");
				}
				mPageLeft.setRect(mRenderer.getPageRect(CURL_LEFT),true);			
				if(type == 0)
					addCurlMesh(mPageLeft, true);
			}
			// During a curl, the curl mesh is reloaded with the provider's previous bitmap under
			// flag "C"; with type 0 it goes back on the side that is curling.
			if(mCurlState>0)
			{
				if(mBitmapProvider.isCanPrev())
				{
					BitmapInfo pageCurlBmp = mBitmapProvider.getInitPrevBitmap("C");
					setPageParameters(mPageCurl,pageCurlBmp,"C");					
					if(type == 0)
					{
						if(mCurlState == CURL_RIGHT){
							mPageCurl.setRect(mRenderer.getPageRect(CURL_RIGHT),true);
						}						
						else{
							mPageCurl.setRect(mRenderer.getPageRect(CURL_LEFT),true);
						}
						addCurlMesh(mPageCurl, false);
						
					}	
				}
			}
		}
	}
	
	/**
	 * Reloads the background bitmap without setting its rectangle or adding it to the renderer;
	 * drawBackground does those. It runs only when some margin is non-zero.
	 */
	public void updateBackground(){
 
		if((mMarginLeft != 0) || (mMarginTop != 0)||(mPageMarginRight != 0)||(mMarginBottom != 0)){
			mBook_bg = mBitmapProvider.getBackgroundBitmap( mPageBitmapWidth, mPageBitmapHeight);			
			int rt = setPageParameters(mPageBackground,mBook_bg,"BG");
			if(rt == -1)
			{
				mBitmapProvider.clearCachePage(1);
				setPageParameters(mPageBackground,mBook_bg,"BG");
			}
		}
			
	}
	
	/**
	 * Turns the pointer and drag anchor into a curl position, direction and radius. The radius
	 * starts at one eighth of the page width and is reduced by touch pressure.
	 */
	protected void updateCurlPos(PointerPosition pointerPos) 
	{
		 RectF pageRect = mRenderer.getPageRect(CURL_RIGHT);
		
		double radius = pageRect.width() / 8f;
		radius *= Math.max(1 - pointerPos.mPressure, 0);
		mCurlPos.set(pointerPos.mPos);

		// For a forward curl, or a backward curl in two-page mode, the direction points from the
		// anchor to the pointer, and curvedLen is half the circle that the fold wraps around.
		if ((mCurlState == CURL_RIGHT)|| ((mCurlState == CURL_LEFT)&&(mViewMode==SHOW_TWO_PAGES)))
		{
			mCurlDir.x = mCurlPos.x - mDragStartPos.x;
			mCurlDir.y = mCurlPos.y - mDragStartPos.y;
			float dist = (float) Math.sqrt(mCurlDir.x * mCurlDir.x + mCurlDir.y * mCurlDir.y);
			float distX = mRenderer.getPageRect(CURL_RIGHT).width();
			double curvedLen = radius * Math.PI;
			// Near the end of a full turn (a drag longer than twice the page width minus
			// curvedLen), the fold shrinks to the remaining length and the radius follows, so the
			// page lands flat.
			if(dist> 2*distX -curvedLen)
			{
				curvedLen = Math.max(2*distX -dist, 0);
				radius = curvedLen/Math.PI;
			}

			// Width 400 gives radius 50 and curvedLen about 157. A drag of 300 is long enough, so
			// the curl point moves back toward the anchor by (300 - 157) / 2 = 71.5, placing the
			// fold between finger and anchor.
			if (dist >= curvedLen) 
			{


				double translateDist = (dist - curvedLen) / 2;
				mCurlPos.x -= mCurlDir.x * translateDist / dist;
				mCurlPos.y -= mCurlDir.y * translateDist / dist;
			} else 
			{

				// For a short drag, the point moves forward by radius times sin(pi * sqrt(dist /
				// curvedLen)). A drag of about 39.3 gives a ratio of 0.25, an angle of pi/2 and
				// the full 50.
				double angle = Math.PI* Math.sqrt(dist / curvedLen);
				double translateDist = radius * Math.sin(angle);
				mCurlPos.x += mCurlDir.x * translateDist / dist;
				mCurlPos.y += mCurlDir.y * translateDist / dist;
			}
			setCurlPos(mCurlPos, mCurlDir, radius);
			
		} else if (mCurlState == CURL_LEFT) 
		{
			float leftx = mRenderer.getPageRect(CURL_RIGHT).left;
			radius = Math.max(Math.min(mCurlPos.x - leftx, radius), 0);
			
			float rightx = mRenderer.getPageRect(CURL_RIGHT).right;
			
			mCurlPos.x -= Math.min(rightx - mCurlPos.x, radius);
						
			mCurlDir.x = mCurlPos.x + mDragStartPos.x;
			mCurlDir.y = mCurlPos.y - mDragStartPos.y;

			setCurlPos(mCurlPos, mCurlDir, radius);
		}
	}

	/**
	 * Loads and installs the background only when none exists or the page size has changed.
	 * Because removeAllCurlMesh leaves this mesh in place, it stays in the renderer through later
	 * updateBitmaps(0) rebuilds.
	 */
	protected void drawBackground() {
		if((mBook_bg == null)||mIsPageSizeChange){
			mBook_bg = mBitmapProvider.getBackgroundBitmap( mPageBitmapWidth, mPageBitmapHeight);			
			int rt = setPageParameters(mPageBackground,mBook_bg,"BG");
			if(rt == -1)
			{
				mBitmapProvider.clearCachePage(1);
				setPageParameters(mPageBackground,mBook_bg,"BG");
			}
			mPageBackground.setRect(mRenderer.getPageRect(CURL_RIGHT),false);
			mPageBackground.reset();	
			mRenderer.addCurlMesh(mPageBackground);
		}
	 
		
	}
	
	/**
	 * Converts view coordinates to renderer coordinates. Pressure is read only when enabled and an
	 * event is given; otherwise it is 0, which keeps the full curl radius.
	 */
	protected void storePointerPostion(MotionEvent e, float xPos, float yPos) 
	{
		
		mPointerPos.mPos.set(xPos,yPos);
		mRenderer.translate(mPointerPos.mPos);
		if (mEnableTouchPressure && e != null) 
		{
			mPointerPos.mPressure = e.getPressure();
		} 
		else 
		{
			mPointerPos.mPressure = 0;
		}
	}
	
	/**
	 * The anchor starts at the pointer, and its y is clamped against the rectangle. This holds y
	 * between the two values only when top is numerically greater than bottom, as in y-up renderer
	 * coordinates.
	 */
	protected void setDragStartPostion(RectF pageRect)
	{
		 
		mDragStartPos.set(mPointerPos.mPos);
		{
			if(mDragStartPos.y > pageRect.top)
				mDragStartPos.y = pageRect.top;
			else if(mDragStartPos.y < pageRect.bottom)
				mDragStartPos.y = pageRect.bottom;
		}	
	}

	/**
	 * Callers pass the tap's y and one third of the page height as x and y. The anchor goes to the
	 * rectangle's left or right edge. A tap in the top third moves it to top, and one below two
	 * thirds moves it to bottom: with height 900 the third is 300, so a tap at y 650 is past 600
	 * and takes bottom. Middle taps keep the y from setDragStartPostion.
	 */
	protected void setTapStartPostion(int x,int y,RectF rf,boolean isRight)
	{
		 
		if(!isRight)
		{			
			mDragStartPos.x = rf.left;				
		}
		else{						
			mDragStartPos.x = rf.right;
		}
		if(x <= y){ 
			mDragStartPos.y = rf.top;
		}
		else if(x > y*2)
		{
			mDragStartPos.y = rf.bottom;
		}
	}
	
	/**
	 * Same rule with two rectangles: x comes from the left rectangle's left or the right
	 * rectangle's right, and y always from the right rectangle.
	 */
	protected void setTapStartPostion(int x,int y,RectF rf_l,RectF rf_r,boolean isRight)
	{
		 
		if(!isRight)
		{			
			mDragStartPos.x = rf_l.left;				
		}
		else{						
			mDragStartPos.x = rf_r.right;
		}
		if(x <= y){ 
			mDragStartPos.y = rf_r.top;
		}
		else if(x > y*2)
		{
			mDragStartPos.y = rf_r.bottom;
		}
	}
	
	/**
	 * Returns true, after showing hint 2, when last-page curls are turned off and the provider
	 * reports that this is not the end page; callers then abandon the forward curl.
	 */
	protected boolean isLastPage(String testFlag)
	{
		boolean bRet = false;
		if((!mAllowLastPageCurl)&&(!mBitmapProvider.isEndPage())){
			mBitmapProvider.showHint(2, testFlag);
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Hit test for a band near the page bottom, from height - 42 to height - 12 in view pixels.
	 * Any tap in that band returns true, but the jump message is sent only when x is within -35 to
	 * +45 of (width - 2 * right margin) / 2. With width 800 and right margin 34, that is 331 to
	 * 411.
	 */
	protected boolean isPageRect(int x,int y)
	{
		boolean bRet = false;
	    int i_pbottom = mPageBitmapHeight - 7;
		int i_ptop = i_pbottom - 35;			
		int i_pbottom_1 = i_ptop + 30;
		if ((y >= i_ptop) && (y <= i_pbottom_1))
	     { 
			   int i_pLeft = (mPageBitmapWidth - mPageMarginRight*2)/2;
			   int Page_left = i_pLeft - 35;			   
			   int Page_right = Page_left + 80;
			   if((x >= Page_left) && (x <= Page_right)) 
			   {
				   mBitmapProvider.sendMessageJumpPage(Page_left,i_ptop); 
			   }	
			   bRet = true;
	     }
		
		return bRet;
	}
	
	/**
	 * The page is split into zones: x up to a quarter width (doubled in two-page mode) starts a
	 * backward curl, and x beyond three of those units starts a forward one. In the middle column,
	 * the middle third of the height opens the view bar. With width 800, a tap at x 150 is in the
	 * left zone. startAnimation then completes the curl at once, and it does nothing if no curl
	 * was started.
	 */
	public void onSingleTapConfirmed(MotionEvent e,float xPos, float yPos) 
	{
		
		if((!mAnimate) && (mBitmapProvider != null))
		{
			RectF rightRect = mRenderer.getPageRect(CURL_RIGHT);
			storePointerPostion(e,xPos,yPos);
			setDragStartPostion(rightRect);
			int x_rc = (int) xPos;
			int y_rc = (int) yPos;	
			int u_lenX = mPageBitmapWidth / 4; 
	 
			if(mViewMode == SHOW_TWO_PAGES) u_lenX = u_lenX * 2;
			int u_lenY = mPageBitmapHeight / 3;
			if(x_rc <= u_lenX)
			{				
				
				
				if(mBitmapProvider.isCanPrev())
				{				
					setTapStartPostion(y_rc,u_lenY,rightRect,false);
					startCurl(CURL_LEFT);
				}	
				 
			}else if(x_rc > u_lenX*3)
			{
				 
				if(mBitmapProvider.isCanNext())
				{
					setTapStartPostion(y_rc,u_lenY,rightRect,true);
					 
					if (isLastPage("singleTapConfirmed")) return;
					startCurl(CURL_RIGHT);
				}	
				 
			}else
			{
				 
				if((y_rc > u_lenY)&&(y_rc < u_lenY*2))
				{
					mBitmapProvider.sendMessageViewBar();
				 
					 return;
				}
				if(isPageRect(x_rc, y_rc))  return;
			
			}
			startAnimation(true);	
			
		 
			
		}
	}
	
	/**
	 * Starts a curl from a scroll whose sign gives the direction: negative goes back and positive
	 * goes forward. The anchor is set to the matching edge of the right rectangle.
	 */
	public void onSingleTapScroll(MotionEvent e,int x) 
	{
		if((!mAnimate) && (mBitmapProvider != null))
		{
			mBitmapProvider.sendMessageViewBar(4);
			RectF rightRect = mRenderer.getPageRect(CURL_RIGHT);
			storePointerPostion(e,e.getX(),e.getY());
			setDragStartPostion(rightRect);
			
			if (x< 0 )
			{
				if(mBitmapProvider.isCanPrev())
				{
					mDragStartPos.x = rightRect.left;
					startCurl(CURL_LEFT);
					mCurlDirectX = CURL_LEFT;
				}
			}else if(x > 0)
			{
				if(mBitmapProvider.isCanNext())
				{
					mDragStartPos.x = rightRect.right;
					if (isLastPage("singleTapScroll")) return;
					startCurl(CURL_RIGHT);
					mCurlDirectX = CURL_RIGHT;
				}
			}		
			
			if(mCurlDirectX  == 0) return;
		 
		} 
	 
	}
	 
	public void onSingleTapFling(MotionEvent e,int flipX) 
	{
		 
	}
	
	public boolean actionDown(MotionEvent e)
	{
	 
		return true;
	}
	
	/**
	 * Uses the position stored by the last actionTouch, not the event, so actionTouch has to run
	 * first for the curl to follow the finger.
	 */
	public boolean actionMove(MotionEvent e)
	{
		 	
			updateCurlPos(mPointerPos);
	 
			return true;
	}
	
	/**
	 * Stores the pointer only while idle and with a provider set; the result says whether it did.
	 */
	public boolean actionTouch(MotionEvent e)
	{	
		boolean bRet = false;
		
		if (!mAnimate && (mBitmapProvider != null))
		{	
			storePointerPostion(e,e.getX(),e.getY());
			
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Expects setTouchBegin, setTouchMaxEnd and setTouchEnd to have run during the gesture. A
	 * cancelled curl springs back and moves the counter here (forward back by one, backward ahead
	 * by one), since onDrawFrame leaves it alone when mCanDragOver is false.
	 */
	public boolean actionUp(MotionEvent e)
	{	
		mCanDragOver = canDragOver();	
		if(!mCanDragOver)
		{
			mBitmapProvider.curlAnimationBack(mCurlState);
			startAnimation(false);	
			if(mCurlState == CURL_RIGHT)
				mCurrentIndex--;
			else if(mCurlState == CURL_LEFT)
				mCurrentIndex++;
				
			
		}
		else{		
			
			startAnimation(true);	
		}			
		
		return true;
	}
	
	/**
	 * animateRight true completes the current curl and false reverts it. The animation runs from
	 * the pointer to a target whose y is the anchor's y, and it starts only when a curl is active.
	 */
	protected void startAnimation(boolean animateRight)
	{ 
		RectF rightRect = mRenderer.getPageRect(CURL_RIGHT);
		RectF leftRect = mRenderer.getPageRect(CURL_LEFT);
		if ((mCurlState == CURL_LEFT) || (mCurlState == CURL_RIGHT))
		{
			mAnimationSource.set(mPointerPos.mPos);		
			mAnimationStartTime = System.currentTimeMillis();								
			if(animateRight) 
			{
				if(mCurlState == CURL_LEFT)
					setAnimationTarget(rightRect);				
				else				
					setAnimationTarget(rightRect,leftRect, true);
			}
			else 
			{					
				if(mCurlState == CURL_RIGHT)
					setAnimationTarget(rightRect);
				else		
					setAnimationTarget(rightRect,leftRect,false);
			}		
						
			mAnimate = true;
			requestRender();
		}
		
	}
	
	
	/**
	 * Target at the rectangle's right edge; when the animation ends, the curl mesh becomes the
	 * right page.
	 */
	protected void setAnimationTarget(RectF rect)
	{
		mAnimationTarget.set(mDragStartPos);
		mAnimationTarget.x = rect.right;
		mAnimationTargetEvent = CURL_RIGHT;
	}
	
	/**
	 * Target at a left edge, and the curl mesh ends as the left page. When completing, it is the
	 * left rectangle's edge for a forward curl or two-page mode; when reverting, it is the right
	 * rectangle's edge for a backward curl or two-page mode.
	 */
	protected void setAnimationTarget(RectF rf_r,RectF rf_l,boolean bRight)
	{
		mAnimationTarget.set(mDragStartPos);
		 
		if(bRight) 
		{
			if((mCurlState == CURL_RIGHT)||(mViewMode == SHOW_TWO_PAGES))
				mAnimationTarget.x = rf_l.left;
			else 
				mAnimationTarget.x = rf_r.left;
		}
		else 
		{
			 
			if((mCurlState == CURL_LEFT)||(mViewMode == SHOW_TWO_PAGES))
				mAnimationTarget.x = rf_r.left;
			else 
				mAnimationTarget.x = rf_l.left;
		}
		mAnimationTargetEvent = CURL_LEFT;
	}
		
	
	// true unless the drag went back against the curl direction far enough
	protected boolean canDragOver()
	{
		PointF ptDir =new PointF();
		ptDir.x = mTouchEnd.x - mTouchBegin.x;
		ptDir.y = mTouchEnd.y - mTouchBegin.y;
		float fDist2 =(float)Math.sqrt( ptDir.x * ptDir.x+ptDir.y*ptDir.y);	
		// The threshold is width / 13 in integer division; width 780 gives 60. For a forward curl,
		// a begin point at x 500 (the farthest point, kept by setTouchMaxEnd) and an end at x 560
		// is a move of 60 against the curl, so the page springs back.
		float fMiniLen = mPageBitmapWidth / 13;
		if(mCurlState == CURL_RIGHT)			 
			return (!(ptDir.x > 0))||(!( fDist2 >= fMiniLen));				
		if((mCurlState == CURL_LEFT))			 
			return (!(ptDir.x < 0))||(!( fDist2 >= fMiniLen));
		return true;
	
	}
	
	/**
	 * Stricter test: true only when the drag moved in the turning direction by at least a quarter
	 * of the page width.
	 */
	private boolean canDragOver2()
	{
		PointF ptDir =new PointF();
		ptDir.x = mTouchEnd.x - mTouchBegin.x;
		ptDir.y = mTouchEnd.y - mTouchBegin.y;
		float fDist2 =(float)Math.sqrt( ptDir.x * ptDir.x+ptDir.y*ptDir.y);	
		int i_pWidth = mPageBitmapWidth / 4;
		if((mCurlState == CURL_RIGHT)||((mCurlState == CURL_LEFT)&&(mViewMode == SHOW_TWO_PAGES)))			
			return (ptDir.x < 0)&&( fDist2 >= i_pWidth);		
		if((mCurlState == CURL_LEFT))			
			return (ptDir.x > 0)&&( fDist2 >= i_pWidth);
		return false;
	}
	
	public void setTouchBegin(float x,float y)
	{
		mTouchBegin.x = x;
		mTouchBegin.y = y;
	}
	
	/**
	 * Keeps the begin point at the farthest point reached in the curl direction: the smallest x
	 * for a forward curl and the largest x for a backward one.
	 */
	public void setTouchMaxEnd(MotionEvent e)
	{	 
		if(mCurlState == CURL_RIGHT)
		{	 
			if(mTouchBegin.x > e.getX())
			{				
				mTouchBegin.x = e.getX();
				mTouchBegin.y = e.getY();
			}		 
		}else if (mCurlState == CURL_LEFT)
		{
			if(mTouchBegin.x < e.getX())
			{				
				mTouchBegin.x = e.getX();
				mTouchBegin.y = e.getY();
			}
		}
		
	}

	
	public void setTouchEnd(float x,float y)
	{
		mTouchEnd.x = x;
		mTouchEnd.y = y;
	}	
	
	/**
	 * Read by onScroll to tell whether the gesture began in an outer quarter of the page.
	 */
	public void setTouchScaleBegin(float x,float y)
	{
		mTouchScale.x = x;
		mTouchScale.y = y;
	}
	
	private static float MAX_ZOOMVALUE = 2.0f;
	protected float mZoomValue = 1.0f;
	private PointF mTouchBegin = new PointF();
	private PointF mTouchEnd = new PointF();
	private PointF mTouchScale = new PointF();
	protected boolean animatepage = true;
	
	/**
	 * Each call moves the zoom by 0.02 whatever the scale size. The cap is checked before the
	 * step, so the zoom can go past 2.0 by one step. Dropping below 1 clears zoom and pan state,
	 * tells the provider zooming ended and returns false.
	 */
	public boolean onScale(float scale){
		
		boolean bRet = false;
		
		if (scale > 1)
		{
			if ((mZoomValue < MAX_ZOOMVALUE)) mZoomValue += 0.02f;
		} 
		else if (scale < 1)
		{
			mZoomValue -= 0.02f;
		}
		
		Log.i("ZoomBitmap","mZoomValue 1 ="+mZoomValue);
		
		if (mZoomValue < 1)
		{ 
			Log.i("ZoomBitmap","mZoomValue 2 ="+mZoomValue);
			mZoomValue = 1.0f;
			 
			Log.i("ZoomBitmap","mZoomValue 3 ="+mZoomValue);
			
			mOffsetX = mMarginLeft;
			mOffsetY = mMarginTop;	
			mMarginWidth = mMarginLeft;
			mMarginHeight = mMarginTop;
			mMarginX = 0;	
			mMarginY = 0;		
			mRenderer.setOffSetXY(0.0f , 0.0f);
			mRenderer.setZoomValue(1.0f);
			requestRender();
			mRenderer.setZoomState(false);			
			mBitmapProvider.refreshNotePosition("on-Scale-1");		
			mBitmapProvider.setZoomEnd(true);
			Log.i("ZoomBitmap","mZoomValue return ="+mZoomValue);
			 
		} 
		else 
		{	  		 
			mRenderer.setZoomState(true);
			mRenderer.setZoomValue(mZoomValue);	
			requestRender();					
			if(mZoomValue != 1){
				
				// w is the extra width the zoom adds. Each call shifts mMarginWidth by -w/2, with
				// a limit of -x_max. With width 800, zoom 1.5 and left margin 29, w is 400 and
				// x_max is 200 - 43 = 157, less any pan already applied.
				int w = (int)(mPageBitmapWidth*(mZoomValue-1));
				int x_max = (w/2  - (int)(mZoomValue*mMarginLeft));
				int h = (int)(mPageBitmapHeight*(mZoomValue-1));
				int y_max = (h/2 - (int)(mZoomValue*mMarginTop));
				
				mMarginWidth += -w/2;
				mMarginHeight += -h/2;
 
				if(mMarginX != 0){
					x_max = x_max - mMarginX;
				}else{
					x_max = (w/2  - (int)(mZoomValue*mMarginLeft));
				}
				if(mMarginY != 0){
					y_max = y_max - mMarginY;
				}else{
					y_max = (h/2 - (int)(mZoomValue*mMarginTop));
				}
				
				
				if(mMarginWidth < -x_max) 
				{
					mMarginWidth = -x_max;
				}
		 
				if(mMarginHeight < -y_max) 
				{
					mMarginHeight = -y_max;
				}
						
				mBitmapProvider.refreshNotePosition("on-Scale-2");	
			}
			bRet = true;
		}
		
		return bRet;
	}

	private float mOffsetX = 0;
	private float mOffsetY = 0;
	
	/**
	 * Pans in fixed 20-pixel steps along the dominant axis and ignores moves of 5 pixels or less.
	 * Horizontal offset moves opposite to distanceX, and vertical offset moves with distanceY.
	 */
	public boolean onScroll(int distanceX, int distanceY) 
	{		 	 	  	

		int f = 20;
		int nDx = Math.abs(distanceX);
		int nDy = Math.abs(distanceY);
			if(nDy < nDx){
				{
					if(distanceX > 0)
					{
						if(distanceX > 5)
						{
							mOffsetX = mOffsetX - f ;
							
						}
					}else if(distanceX < 0)
					{
						if(distanceX < -5)
						{
							mOffsetX = mOffsetX + f;
							
						}
					}
			 
				}
			}			
			else {
				{
					if(distanceY > 0)
					{
						if(distanceY > 5) 
						{
						 mOffsetY = mOffsetY + f;
							
						}
					}else
					{
						if(distanceY < -5) 
						{
							mOffsetY = mOffsetY - f ;
							
						}
					}
				}
			}				
		
			// Offsets are limited to half the extra zoomed size; at zoom 1 that is 0, so there is
			// no pan. At zoom 1.5 with height 1200, h is 600 and y may range over plus or minus
			// 300.
			int w = (int)(mPageBitmapWidth*(mZoomValue-1));
			int x_max = w/2 ;
			int h = (int)(mPageBitmapHeight*(mZoomValue-1));
			int y_max = h/2 ;
			
			if(mOffsetX > x_max) mOffsetX = x_max;
			if(mOffsetX < -x_max) mOffsetX = -x_max;
			if(mOffsetY < -y_max) mOffsetY = -y_max;
			if(mOffsetY > y_max) mOffsetY = y_max;
			mRenderer.setOffSetXY(mOffsetX,mOffsetY);	
			requestRender();
			
			 
			
			if(nDy < nDx){
				{
					if(distanceX > 0)
					{
						if(distanceX > 5)
						{
							mMarginWidth = mMarginWidth - f;
							mMarginX = mMarginX - f;
							
						}
					}else if(distanceX < 0)
					{
						if(distanceX < -5)
						{
							mMarginWidth = mMarginWidth + f;
							mMarginX = mMarginX + f;
						}
					}
			 
				}
			}			
			else {
				{
					if(distanceY > 0)
					{
						if(distanceY > 5) 
						{
						 mMarginHeight = mMarginHeight - f;
						 mMarginY = mMarginY - f;			
						 
						}
					}else
					{
						if(distanceY < -5) 
						{
							
							mMarginHeight = mMarginHeight + f;
							mMarginY = mMarginY + f;
							
						}
					}
				}
			}			
			// Keeps the tracked edge between -w + scaled margin and the scaled margin, and takes
			// any overshoot back out of mMarginX and mMarginY so the two stay consistent.
			int marginx = (int)(mZoomValue*mMarginLeft);
			int marginy = (int)(mZoomValue*mMarginTop);
			if(mMarginWidth > marginx) 
			{
				mMarginX -= mMarginWidth - marginx;
				mMarginWidth = marginx;
			}
					
			if(mMarginWidth < -w + marginx) 
			{
				mMarginX -= mMarginWidth - marginx + w ;
				mMarginWidth = -w + marginx;
			}
			if(mMarginHeight < -h + marginy) 
			{
				mMarginY -= mMarginHeight - marginy + h ;
				mMarginHeight = -h + marginy;
			}
					
			if(mMarginHeight > marginy) 
			{
				mMarginY -= mMarginHeight - marginy ;
				mMarginHeight = marginy;
			}
				
			// When the pan hits a horizontal limit and the pinch began in an outer quarter,
			// onScale(-1) steps the zoom down by one 0.02 step.
			if(mMarginWidth ==  -w + marginx || mMarginWidth == marginx){
				int x = (int)mTouchScale.x;
				int y = (int)mTouchScale.y;
				
				 int u_lenX = mPageBitmapWidth / 4; 
				 int u_lenY = mPageBitmapHeight / 3;
				 
				 if(x <= u_lenX)
				 {
					 onScale(-1.0f);
			
				 
				 }else if(x > u_lenX*3)
				 {
					 onScale(-1.0f);
				}
			}				
					
			mBitmapProvider.refreshNotePosition("on-Scroll");			
			
			return true;	
	}
		
	public Bitmap getViewBitmap()
	{		 
		return mBitmapProvider.getViewBitmap(mPageBitmapWidth, mPageBitmapHeight,mZoomValue);
	}
	
	/**
	 * Resets zoom and offsets in the renderer when zoomed. The margin trackers and the provider's
	 * zoom-end flag are left as they are, unlike the reset in onScale.
	 */
	public void gotoPage(int pagetype,int pageNo,boolean isOpen,BookPagesInfo bpi)
	{
		mBitmapProvider.sendMessageLoading(0);
		Log.d("goto-Page","CurlView, pt =" + pagetype + ", pn ="+pageNo); 	
		mCurrentIndex = pageNo;
	 
		mBitmapProvider.gotoPage(pagetype,pageNo,isOpen,bpi);
		if(mZoomValue != 1.0f)
		{
			mZoomValue = 1.0f;
			mOffsetX = 0;
			mOffsetY = 0;
			mRenderer.setOffSetXY(0.0f, 0.0f);
			mRenderer.setZoomValue(1.0f);
			mRenderer.setZoomState(false);
		}
	}
	
	/**
	 * Same as the overload above; type appears only in the log.
	 */
	public void gotoPage(int pagetype,int pageNo,boolean isOpen,BookPagesInfo bpi,String type)
	{
		mBitmapProvider.sendMessageLoading(0);
		Log.d("goto-Page","CurlView, pt =" + pagetype + ", pn ="+pageNo + ", srcType =" +type); 	
		mCurrentIndex = pageNo;
	 
		mBitmapProvider.gotoPage(pagetype,pageNo,isOpen,bpi);
		if(mZoomValue != 1.0f)
		{
			mZoomValue = 1.0f;
			mOffsetX = 0;
			mOffsetY = 0;
			mRenderer.setOffSetXY(0.0f, 0.0f);
			mRenderer.setZoomValue(1.0f);
			mRenderer.setZoomState(false);
		}
	}
	
	/**
	 * Full rebuild and redraw. updateBitmaps does nothing without a provider, so only the counter
	 * changes in that case.
	 */
	public void onDrawView()
	{
		if(mBitmapProvider ==null) 
		{
			mCurrentIndex = 0;
		}
		updateBitmaps(0);
		requestRender();
		if(mBitmapProvider != null)
			mBitmapProvider.onRefreshViewFinish();
	}
	
	/**
	 * Reloads page content into meshes already in the renderer without rebuilding the list.
	 */
	public void onRender()
	{
		updateBitmaps(1);
		requestRender();
	}
	
 
	public float getZoomValue()
	{
		return mZoomValue;
	}
	
	public int getMarginWidth()
	{
		return mMarginWidth;
	}
	
	public int getMarginHeight()
	{
		return mMarginHeight;
	}
	public int getMarginLeft()
	{
		return mMarginLeft;
	}
	public int getMarginRight()
	{
		return mPageMarginRight;
	}
	public int getMarginTop()
	{
		return mMarginTop;
	}	
	
	public int getBitmapWidth(){
		return mPageBitmapWidth;
	}
	public int getBitmapHeight(){
		return mPageBitmapHeight;
	}
	
	/**
	 * Offset that centres content of width w on the page; width 800 and w 600 give (801 - 600) / 2
	 * = 100.
	 */
	public int getMarginLeft(int w)
	{		 
		int i_Left = (mPageBitmapWidth+1 -w) / 2;				
		 
		return i_Left;
	}
	
	
	public int getMarginTop(int h)
	{		 
		int i_top = (mPageBitmapHeight+1 -h) / 2;	 
		return i_top;
	}
	
	public void zoomEpubOutput(int out)
	{
		mBitmapProvider.zoomEpubFont(out);
	}
	
	public void setBookMarkBmp(Bitmap bmp)
	{
		 mBook_bg_mark = bmp;
	}
	
	public void setToolBarRightBitmap(Bitmap marklist,Bitmap notelist,Bitmap setting,int space)
	{
		
	     mBmpBookmarkList = marklist;
	     mBmpNoteList = notelist;
	     mBmpSetting = setting;
	     mSpace = space;
	}
	
	public void setToolBarLeftBitmap(Bitmap category)
	{
		 
		 mBmpCategory = category;
		
	}
	
	public void setProgressBarBitmap(int fore,int back,Bitmap point)
	{
	     mProgressbar_fore = fore;
		 mProgressbar_back = back;		
		 mBmp_progressbar_point = point;
	}
	
	/**
	 * Stored for meshes at their next setPageParameters and forwarded to the provider at once.
	 */
	public void setBlankPageColor(int blankcolor)
	{
		mBlankColor = blankcolor;
		if(mBitmapProvider != null)  
			mBitmapProvider.setBackgroundColor(mBlankColor);
	}
	
 	/**
 	 * Applied to non-background meshes on their next setPageParameters.
 	 */
 	public void setProgressBarValue(int value)
 	{
 		mProgressbar_value = value; 		
 	}
 	
 	public void setProgressBarMax(int mMax)
 	{
 		mProgressbar_max = mMax; 		
 	}
 	
 	/**
 	 * Besides loading the four margins, sets the pan offsets and edge trackers to those margins;
 	 * mMarginX and mMarginY are left as they are.
 	 */
 	private void setPageMeshMargin()
    {     	 
    	Rect rc = mBitmapProvider.getPageMeshMargin();
    	mMarginLeft = rc.left;
     	mMarginTop = rc.top;
     	mPageMarginRight = rc.right;
     	mMarginBottom = rc.bottom;
     	mOffsetX = mMarginLeft;
     	mOffsetY = mMarginTop;
     	mMarginWidth = mMarginLeft;
     	mMarginHeight = mMarginTop;
    }
 	
 	/**
 	 * Header and footer values reach the meshes at their next setPageParameters.
 	 */
 	public void setHearderFooterMargin(int top,int bottom)
 	{
 		setHearderMargin(top);
 		setFooterMargin(bottom);
 	}
 	
 	public void setHearderMargin(int top)
 	{
 		headerMarginTop = top;
 	}
 	
 	public void setFooterMargin(int bottom)
 	{
 		footerMarginBottom = bottom;
 	}
 	
 	public void setHearderFooterFontSize(int size)
 	{
 		headerfooterFontSize = size;
 	}
 
 	
	/**
	 * Pointer position in renderer coordinates plus touch pressure, where 0 means no pressure
	 * effect on the curl radius.
	 */
	protected class PointerPosition 
	{
		PointF mPos;

		float mPressure;



		PointerPosition() 
		{ 
			mPos = new PointF();

		}
	}

}
