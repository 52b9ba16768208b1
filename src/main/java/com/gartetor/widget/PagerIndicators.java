/*
 * Draws a row of non-clickable buttons that stand for pages, where one highlighted button is
 * larger, coloured and shows its 1-based page number, and the others are narrow and gray. Page
 * numbers map to buttons by dividing the listener's total page count by the number of buttons. A
 * drag that starts on the highlighted button reports each new page under the finger to the
 * listener, and lifting the finger reports the final page. clear keeps removed buttons on a stack
 * for addIndicator to reuse. addPage, setSelectedIndicator and any touch all ask the listener for
 * the total, so the listener must be set first.
 */
package com.gartetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gartetor.R;
import com.gartetor.util.DisplayUtil;

import java.util.Stack;

public class PagerIndicators extends LinearLayout {
	//不同状态下的标志按钮大小
	private int selectedIndicatorWidthInDp = 20; 
	private int selectedIndicatorHeightInDp = 20; 
	private int normalIndicatorWidthInDp = 4; 
	private int normalIndicatorHeightInDp = 10; 
	
	/**
	 * Pixel sizes come from the dp fields once, in init; the dp setters below do not recompute
	 * them.
	 */
	private int selectedIndicatorWidthInPx; 
	private int selectedIndicatorHeightInPx; 
	private int normalIndicatorWidthInPx; 
	private int normalIndicatorHeightInPx; 
	//标志按钮之间的间距
	private int marginInDp = 3; 
	private int marginInPx; 
	//最多显示的标志按钮个数 
	private int maxIndicatorNum = 8; 
	//记录当前页码 
	private int nowPage = 0; 
	//记录当前按钮编号 
	private int selectedIndicatorNo = 0; 
	//记录当前选择的页码 
	private int selectedPage = 0; 
	//被选中的标志按钮的背景色 
	private int selectedColor; 
	//普通标志按钮的背景色
	private int normalColor; 
	//是否开始选中某个标志按钮 
	private boolean isBeginSelecte = false; 
	
	/**
	 * Holds buttons taken off by clear; addIndicator pops from it before creating new ones, so
	 * every entry must be a Button.
	 */
	private Stack<View> viewCache;
	
	public PagerIndicators(Context context) {
		super(context);
		init();
	}
	
	public PagerIndicators(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Both constructors run this, so the pixel sizes and colours are ready before any indicator is
	 * added.
	 */
	private void init() {
		this.selectedIndicatorWidthInPx = DisplayUtil.dp2px(
				this.getContext(), this.selectedIndicatorWidthInDp);
		this.selectedIndicatorHeightInPx = DisplayUtil.dp2px(
				this.getContext(), this.selectedIndicatorHeightInDp);
		this.normalIndicatorWidthInPx = DisplayUtil.dp2px(
				this.getContext(), this.normalIndicatorWidthInDp);
		this.normalIndicatorHeightInPx = DisplayUtil.dp2px(
				this.getContext(), this.normalIndicatorHeightInDp);
		this.marginInPx = DisplayUtil.dp2px(
				this.getContext(), this.marginInDp);
		this.selectedColor = getResources().getColor(R.color.light_blue); 
		this.normalColor = getResources().getColor(R.color.light_gray); 
		this.viewCache = new Stack<View>();
	}
	
	/**
	 * pageNum is used as the index of the new button, so callers add buttons in order 0, 1, 2 and
	 * so on. With maxIndicatorNum 8, calls 0 to 7 add buttons, and later calls only move the
	 * highlight to nowPage. When the total is 0, nowPage becomes -1.
	 */
	public void addPage(int pageNum) {
		int totalPage = this.pagerIndicatorsListener.getTotalPage();
		// 如果页号不小于总页数，则使页号等于最后一页
		if (this.nowPage >= totalPage) {
			this.nowPage = totalPage - 1;
		}
		// 如果要添加的按钮个数小于最大数目，则增加标识按钮，否则只改变当前选中按钮
		if (pageNum < this.maxIndicatorNum) {
			this.addIndicator(pageNum);
		} else {
			this.setSelectedIndicator(this.nowPage);
		}
	}
	
	/**
	 * Children are pushed before removeAllViews so they can be reused instead of reinflated.
	 */
	public void clear() {
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			View v = this.getChildAt(i);
			viewCache.push(v);
		}
		this.removeAllViews();
	}
	
	/**
	 * pageNo matches nowPage for exactly one button, which gets the large size, the page text and
	 * the selected colour. Its index is stored in selectedIndicatorNo so touches can find it.
	 */
	private void addIndicator(int pageNo) {
		Button btnIndicator = null;
		if (this.viewCache.empty()) {
			btnIndicator = new Button(this.getContext());
		} else {
			btnIndicator = (Button)this.viewCache.pop();
		}
		btnIndicator.setVisibility(View.VISIBLE);
		btnIndicator.setTextColor(getResources().getColor(R.color.white));
		btnIndicator.setGravity(Gravity.CENTER);
    	btnIndicator.setPadding(0, 0, 0, 0);
    	LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.WRAP_CONTENT, 
    					LinearLayout.LayoutParams.WRAP_CONTENT);
		lps.leftMargin = this.marginInPx;
		lps.rightMargin = this.marginInPx;
		if (pageNo == this.nowPage) {
        	lps.width = this.selectedIndicatorWidthInPx;
        	lps.height = this.selectedIndicatorHeightInPx;
        	btnIndicator.setText(String.valueOf(pageNo + 1));
        	btnIndicator.setBackgroundColor(this.selectedColor);
        	//保存当前标志按钮的编号
        	this.selectedIndicatorNo = this.nowPage;
        } else {
        	lps.width = this.normalIndicatorWidthInPx;
        	lps.height = this.normalIndicatorHeightInPx;
        	btnIndicator.setText("");
        	btnIndicator.setBackgroundColor(this.normalColor);
        }
		//设置按钮不可点击
    	btnIndicator.setClickable(false);
    	btnIndicator.setFocusable(false);
    	addView(btnIndicator, lps);
    	// After addView there is at least one child, so the bar is shown.
    	if (this.getChildCount() > 0) {
    		this.setVisibility(View.VISIBLE);
    	} else {
    		this.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Returning true keeps MOVE and UP events coming after DOWN. A drag only starts if DOWN lands
	 * in the highlighted button's page group.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//如果类型为垂直，则使用Y，否则使用X
		float xy = 0;
		if (this.getOrientation() == LinearLayout.HORIZONTAL) {
			xy = event.getX();
		} else {
			xy = event.getY();
		}
		//根据当前编号和触摸坐标计算页码
		int page = this.getPage(xy);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//如果是当前选中按钮，则开始选中事件
			if (this.selectedIndicatorNo == this.calculateSelectedIndicator(page)) {
				this.isBeginSelecte = true;
				this.selectedPage = page;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Reports a page only when it is in range and differs from the last one reported, so
			// repeated MOVE events over one button fire once.
			if (this.pagerIndicatorsListener != null 
					&& page >= 0 
					&& page < this.pagerIndicatorsListener.getTotalPage() 
					&& this.isBeginSelecte 
					&& page != this.selectedPage) {
				this.selectedPage = page;
				this.pagerIndicatorsListener.onIndicatorSelected(page);
			}
			break;
		case MotionEvent.ACTION_UP:
			//如果已经开始选择，则返回选择结束操作
			if (this.isBeginSelecte && this.pagerIndicatorsListener != null) {
				this.pagerIndicatorsListener.onIndicatorSelectEnd(this.selectedPage);
				this.isBeginSelecte = false;
			}
			break;
		}
		return true;
	}
	
	//根据当前X坐标计算页码
	private int getPage(float x) {
		int page = 0;
		int pagesPerIndicator = this.getPagesPerIndicator();
		if (pagesPerIndicator == 0) {
			page = 0;
		} else {
			//当前标示按钮编号
			int curIndicatorNo = 0;
			int normalWidth = this.normalIndicatorWidthInPx + (this.marginInPx << 1);
			//根据当前坐标X计算当前标志按钮编号
			if (x < (this.selectedIndicatorNo * normalWidth)) {
				curIndicatorNo = (int)(x / normalWidth);
			} else if (x > (this.selectedIndicatorNo * normalWidth + this.selectedIndicatorWidthInPx)) {
				curIndicatorNo = (int)((x - this.selectedIndicatorNo * normalWidth - this.selectedIndicatorWidthInPx) 
						/ normalWidth) 
						+ this.selectedIndicatorNo;
			} else {
				curIndicatorNo = this.selectedIndicatorNo;
			}
			//根据当前标志按钮编号计算页码
			page = curIndicatorNo * pagesPerIndicator;
		}
		return page;
	}
	
	/**
	 * Returns -1 when no mapping exists. Otherwise it returns page / pagesPerIndicator; for
	 * example, page 5 with 2 pages per button gives 2.
	 */
	private int calculateSelectedIndicator(int page) {
		int ret = 0;
		int pagesPerIndicator = this.getPagesPerIndicator();
		if (pagesPerIndicator == 0) {
			ret = -1;
		} else {
			ret = page / pagesPerIndicator;
		}
		return ret;
	}
	
	/**
	 * Pages that cannot be mapped are ignored. The computed index is clamped to the last child:
	 * with 21 pages over 8 buttons (2 per button), page 20 gives 10, which becomes 7. Every child
	 * is then restyled, so only one stays highlighted.
	 */
	public void setSelectedIndicator(int page) {
		int tempIndicatorNo = this.calculateSelectedIndicator(page);
		if (tempIndicatorNo >= 0) {
			this.nowPage = page;
			this.selectedIndicatorNo = tempIndicatorNo;
			if (this.selectedIndicatorNo > this.getChildCount() - 1) {
				this.selectedIndicatorNo = this.getChildCount() - 1;
			}
			for (int i = 0; i < this.getChildCount(); i++) {
				LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams)getChildAt(i).getLayoutParams();
				if (i == this.selectedIndicatorNo) {
					lps.width = this.selectedIndicatorWidthInPx;
					lps.height = this.selectedIndicatorHeightInPx;
					getChildAt(i).setLayoutParams(lps);
					getChildAt(i).setBackgroundColor(this.selectedColor);
					((Button)getChildAt(i)).setText(String.valueOf(page + 1));
				} else {
					lps.width = this.normalIndicatorWidthInPx;
					lps.height = this.normalIndicatorHeightInPx;
					getChildAt(i).setLayoutParams(lps);
					((Button)getChildAt(i)).setText("");
					getChildAt(i).setBackgroundColor(this.normalColor);
				}
			}
		}
	}
	
	/**
	 * 获取每个标志按钮对应的页数（总页数除以标志按钮个数）
	 */
	private int getPagesPerIndicator() {
		//总页数
		int totalPage = this.pagerIndicatorsListener.getTotalPage();
		//每个标志按钮对应的页数
		int pagesPerIndicator = 0;
		// Returns 0 when there are no buttons or no pages, which the callers treat as no mapping.
		// Otherwise integer division, raised to at least 1: 20 pages over 8 buttons gives 2, and 5
		// pages over 8 gives 0, raised to 1.
		if (this.getChildCount() == 0 || totalPage == 0) {
			pagesPerIndicator = 0;
		} else {
			pagesPerIndicator = totalPage / this.getChildCount();
			if (pagesPerIndicator == 0) {
				pagesPerIndicator = 1;
			}
		}
		return pagesPerIndicator;
	}

	public int getMaxIndicatorNum() {
		return maxIndicatorNum;
	}

	public void setMaxIndicatorNum(int maxIndicatorNum) {
		this.maxIndicatorNum = maxIndicatorNum;
	}

	public int getSelectedIndicatorWidthInDp() {
		return selectedIndicatorWidthInDp;
	}

	public void setSelectedIndicatorWidthInDp(int selectedIndicatorWidthInDp) {
		this.selectedIndicatorWidthInDp = selectedIndicatorWidthInDp;
	}

	public int getSelectedIndicatorHeightInDp() {
		return selectedIndicatorHeightInDp;
	}

	public void setSelectedIndicatorHeightInDp(int selectedIndicatorHeightInDp) {
		this.selectedIndicatorHeightInDp = selectedIndicatorHeightInDp;
	}

	public int getNormalIndicatorWidthInDp() {
		return normalIndicatorWidthInDp;
	}

	public void setNormalIndicatorWidthInDp(int normalIndicatorWidthInDp) {
		this.normalIndicatorWidthInDp = normalIndicatorWidthInDp;
	}

	public int getNormalIndicatorHeightInDp() {
		return normalIndicatorHeightInDp;
	}

	public void setNormalIndicatorHeightInDp(int normalIndicatorHeightInDp) {
		this.normalIndicatorHeightInDp = normalIndicatorHeightInDp;
	}

	public int getNowPage() {
		return nowPage;
	}
	
	public void setNowPage(int nowPage) {
		this.nowPage = nowPage;
	}

	public PagerIndicatorsListener getPagerIndicatorsListener() {
		return pagerIndicatorsListener;
	}

	public void setPagerIndicatorsListener(
			PagerIndicatorsListener pagerIndicatorsListener) {
		this.pagerIndicatorsListener = pagerIndicatorsListener;
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}

	public int getNormalColor() {
		return normalColor;
	}

	public void setNormalColor(int normalColor) {
		this.normalColor = normalColor;
	}
	
	/**
	 * getTotalPage supplies the page count for every mapping. onIndicatorSelected fires during a
	 * drag, and onIndicatorSelectEnd fires on lift with the last page reported.
	 */
	public interface PagerIndicatorsListener {
		// 选择某页
		void onIndicatorSelected(int page);
		// 选择结束返回选择的页码
		void onIndicatorSelectEnd(int page);
		// 返回总页数
		int getTotalPage();
	}

	private PagerIndicatorsListener pagerIndicatorsListener;
}
