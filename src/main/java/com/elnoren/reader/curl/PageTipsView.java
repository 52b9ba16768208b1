/*
 * Shows a popup tip above a progress bar with an optional title and a page number. The tip is
 * centred horizontally at the fraction progress/maxValue along the anchor view, and a down arrow
 * points at that spot. initView must run first, because it inflates the layout and creates the
 * PopupWindow; until then show and setTips only log an error and return. setTips stores the text
 * and progress, show measures the content, works out the window and arrow offsets and opens or
 * moves the popup, and dismiss hides it. setReadMode swaps day or night colours and drawables, and
 * initTipsView skips the work when the mode has not changed.
 */
package com.elnoren.reader.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnoren.reader.R;

public class PageTipsView {

	private static final String TAG="PageTipsView";
	private Context mContext;
	private PopupWindow mTips;
	private TextView mTitle;
	private TextView mPage;
	private View mTipXml;
	private int mTextSize = 15;
	/**
	 * Read once in the constructor; show uses its width to detect a tip that would run past the
	 * right edge of the screen.
	 */
	private Point screenSize;
	private WindowManager windowManager;
	private ImageView mArrowDown;
	/**
	 * Width in pixels of the current arrow bitmap, set by initTipsView and used by showArrow to
	 * centre the arrow on the requested x.
	 */
	private int mArrowWidth;
	// default text color of black;
	private int mTextColor = 0xff000000;
	private LinearLayout mBackView;
	// 0: day mode, 1: night mode
	private int mReadMode = 0;
	/**
	 * Mode last applied by initTipsView; it starts at -1, so the first call always applies the
	 * styling.
	 */
	private int mLastReadMode =  -1;
	/**
	 * Extra gap in pixels between the anchor's top and the popup's bottom, set by setOffsetY.
	 */
	private int mOffsetY;
	/**
	 * Set by setTips or the three-argument show; together they give the fraction that places the
	 * tip.
	 */
	private int mProgress,mMaxValue;
	
	
	public PageTipsView(Context context) {
		mContext = context;
		mOffsetY=0;
		windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		int sWidth = windowManager.getDefaultDisplay().getWidth();
		int sHeight = windowManager.getDefaultDisplay().getHeight();
		screenSize = new Point(sWidth, sHeight);
	}
	
	private Bitmap getResourcesBmp(int resId) {
		return BitmapFactory.decodeResource(mContext.getResources(), resId);
	}
	
	/**
	 * Must run before show, setTips, setReadMode styling or setTextSize, because it creates every
	 * view those use.
	 */
	public void initView() {
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTipXml = mLayoutInflater.inflate(R.layout.page_tip, null);
		mTitle = (TextView) mTipXml.findViewById(R.id.txt_title);
		mTitle.setTextSize(mTextSize);
		mPage = (TextView) mTipXml.findViewById(R.id.txt_tip);
		mPage.setTextSize(mTextSize);
		mBackView = (LinearLayout)mTipXml.findViewById(R.id.tip_back);
		mArrowDown = (ImageView) mTipXml.findViewById(R.id.img_arrow_down);
		// Applies the stored mode here because setReadMode only stores the mode while mTips is
		// still null.
		initTipsView(mReadMode);
		mTips = new PopupWindow(mTipXml, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mTips.setAnimationStyle(R.style.Animations_PopUpMenu_Center);

	}
	
	/**
	 * Returns at once if readMode is the mode last applied. Otherwise it loads that mode's arrow
	 * bitmap, records its width, and sets the background and the colour of both text views. Any
	 * mode other than 1 is styled as day.
	 */
	private void initTipsView(int readMode) {
		if (mLastReadMode==readMode) {
			return;
		}
		mLastReadMode = readMode;
		if (readMode == 1) {
			mTextColor = 0xff877d78;
			Bitmap arrow = getResourcesBmp(R.drawable.arrow_down_night); 
			mArrowWidth = arrow.getWidth();
			mArrowDown.setImageBitmap(arrow);
			mBackView.setBackgroundResource(R.drawable.popup_night);
		} else {
			mTextColor = 0xff000000;
			Bitmap arrow =getResourcesBmp(R.drawable.arrow_down);
			mArrowWidth = arrow.getWidth();
			mArrowDown.setImageBitmap(arrow);
			mBackView.setBackgroundResource(R.drawable.popup);
		}
		mTitle.setTextColor(mTextColor);
		mPage.setTextColor(mTextColor);
	
	}
	/**
	 * Stores progress and maximum first, so the tip can be placed without calling setTips.
	 */
	public void show(View parent,int progress,int maxValue) {
		mProgress = progress;
		mMaxValue = maxValue;
		show(parent);
	}
	public void show(View parent ) {
		if(mTips==null){
			Log.e(TAG, "show: the tipsView is not initialized.");
			return;
		}
		int xPos, yPos, aPos;// xPos,yPos refers to popwindows location; apos
		// refers to arrow location

		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		//pop root view's rect
		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ parent.getWidth(), location[1] + parent.getHeight());
		//pop root view's width and height
		mTipXml.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int rootWidth = mTipXml.getMeasuredWidth();
		final int rootHeight = mTipXml.getMeasuredHeight();
		// Example: anchor left 100, width 600, progress 30 of 100 gives present 0.3 and xp 280.
		// With rootWidth 120, xPos is 220 and the arrow sits at the centre, 60.
		float present = mProgress/(float)mMaxValue;
		int xp = (int) (anchorRect.width()*present )+anchorRect.left;
		
		xPos = xp-rootWidth/2;
		yPos = anchorRect.top - rootHeight-mOffsetY;
		// align with seekbar
		aPos = rootWidth/2;
		// Near the left edge, where the centred x is zero or less, the arrow offset becomes xp+6
		// from the popup's left instead of the centre.
		if (xPos<=0) {
			aPos = xp+6;
		}
		// Example: screen width 720, xp 700, rootWidth 120. Since 700+60 >= 720, aPos becomes
		// 120-(720-700+6) = 94.
		if (xp+rootWidth/2>=screenSize.x) {
			aPos = rootWidth-(screenSize.x-xp+6);
		}
		showArrow(aPos);
		if (!mTips.isShowing()) {
			mTips.showAtLocation(parent, Gravity.NO_GRAVITY, xPos, yPos);
		}else {
			// Moves the popup that is already visible; -1 keeps its current width and height.
			mTips.update(xPos, yPos, -1, -1);
		}
	}
	
	public void dismiss() {
		if (mTips!=null&&mTips.isShowing()) {
			mTips.dismiss();
		}
	}
	
	/**
	 * Sets the arrow's left margin so the arrow's centre falls at requestedX; for example,
	 * requestedX 60 with an arrow 20 wide gives 50. The top margin is -1 in night mode and -8
	 * otherwise.
	 */
	private void showArrow(int requestedX) {
		
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) mArrowDown .getLayoutParams(); 
		param.leftMargin = requestedX-mArrowWidth/2;
		if (mReadMode == 1) {
			param.topMargin = -1;
		}else {
			param.topMargin = -8;
		}
	}
	
	public void setTips(String title,int progress,int maxValue) {
		
		if(mTips==null){
			Log.e(TAG, "set Tips: the tipsView is not initialized.");
			return;
		}
		
		// title must not be null; an empty title hides the title view with GONE. The page line
		// reads "第N页", that is page N.
		if (title.equals("")) {
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setVisibility(View.VISIBLE);
			mTitle.setText(title);
		}
		mPage.setText("第"+progress+"页");
		mProgress = progress;
		mMaxValue = maxValue;
	}
	
	public void setReadMode(int readMode) {
		mReadMode = readMode;
		// The mode is always stored, but styling is applied now only once initView has created the
		// popup.
		if (mTips!=null) {
			initTipsView(mReadMode);
		}
	}
	/**
	 * Requires initView to have run, since mTitle and mPage are created there.
	 */
	public void setTextSize(float textSize) {
		mTitle.setTextSize(textSize);
		mPage.setTextSize(textSize);
	}
	public void setOffsetY(int offsetY) {
		this.mOffsetY = offsetY;
	}

}
