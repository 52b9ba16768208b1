/*
 * Shows a popup inside a supplied RelativeLayout, placed next to an anchor view, with an arrow
 * image that points at the anchor. The constructor inflates a layout holding a content container
 * and four arrow images, then puts the caller's view into that container. show calls update to
 * measure the popup and set its margins in parent coordinates, then adds it to the parent. dismiss
 * detaches the content view and the popup, and isShowing tracks the state between these calls.
 */
package com.elnoren.reader;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class PopupViewWithTriangle {
	/**
	 * Indices into arrows; update only ever picks ARROW_UP or ARROW_DOWN.
	 */
	public static final int ARROW_UP = 0;
	public static final int ARROW_DOWN = 1;
	public static final int ARROW_LEFT = 2;
	public static final int ARROW_RIGHT = 3;
	
	/**
	 * Pixels kept between the arrow and the popup's right edge when showArrow clamps the arrow to
	 * the right.
	 */
	private static final int EXTRA_MARGIN = 5;

	private final Context context;

	protected final WindowManager windowManager;
	private final RelativeLayout parentView;
	private final LayoutInflater inflater;

	private final View root;
	private View mContentView;
	private final ImageView[] arrows;
	private LinearLayout mContentContainer;

	private boolean isShowing;

	/**
	 * The Context comes from the content view, and that view goes into the container at once.
	 */
	public PopupViewWithTriangle(RelativeLayout parentView, View contentView) {
		context = contentView.getContext();
		this.parentView = parentView;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Inflated without a parent, so root has no layout params until update assigns them.
		root = (ViewGroup) inflater.inflate(
				R.layout.popup_view_with_triangle, null);
		mContentContainer = (LinearLayout) root.findViewById(R.id.popup_content);
		arrows = new ImageView[4];
		arrows[ARROW_UP] = (ImageView) root.findViewById(R.id.popup_arrow_up);
		arrows[ARROW_DOWN] = (ImageView) root
				.findViewById(R.id.popup_arrow_down);
		arrows[ARROW_LEFT] = (ImageView) root
				.findViewById(R.id.popup_arrow_left);
		arrows[ARROW_RIGHT] = (ImageView) root
				.findViewById(R.id.popup_arrow_right);
		setContentView(contentView);
		setShowing(false);

	}

	public void show(View anchor) {
		update(anchor);
		parentView.addView(root);
		setShowing(true);
	}

	/**
	 * Builds the anchor rect in parent coordinates by subtracting the parent's screen position;
	 * for example, an anchor at screen (300,500) sized 100x40 in a parent at (0,80) gives
	 * (300,420,400,460).
	 */
	public void update(View anchor) {
		final int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		final int[] parentLocation = new int[2];
		parentView.getLocationOnScreen(parentLocation);
		final Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());
		anchorRect.offset(-parentLocation[0], -parentLocation[1]);

		// New WRAP_CONTENT params on each call; their margins are filled in at the end of this
		// method.
		root.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// UNSPECIFIED specs give the popup's natural size, whatever the parent's size.
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		final int rootHeight = root.getMeasuredHeight();
		int rootWidth = root.getMeasuredWidth();
		
		final int parentWidth = parentView.getMeasuredWidth();

		if (rootWidth > parentWidth)
			rootWidth = parentWidth;

		
		Point size = new Point();
		// Horizontal clamping uses the display width, not the parent's width.
		windowManager.getDefaultDisplay().getSize(size);
		int screenWidth = size.x;
        int screenHeight = size.y;
		
		int xPos;
		int dyTop = anchorRect.top;
		int spaceBelow = screenHeight - anchorRect.bottom;

		// place the popup above the anchor only if it fits there
		boolean onTop = (dyTop > rootHeight) ? true : false;

		
		// Centres the popup on the anchor and clamps it to the screen; with screenWidth 1080 and
		// rootWidth 400, centre 100 gives 0, centre 1000 gives 680, and centre 500 gives 300.
		if (anchorRect.centerX() - rootWidth / 2 < 0)
			xPos = 0;
		else if (anchorRect.centerX() + rootWidth / 2 > screenWidth)
			xPos = screenWidth - rootWidth;
		else
			xPos = anchorRect.centerX() - rootWidth / 2;

		int yPos;
		
		// Above the anchor, the popup's bottom meets the anchor's top; below it, the popup's top
		// meets the anchor's bottom.
		if (onTop) {
			if (rootHeight > dyTop) {
				yPos = 15;
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
		}

		// The arrow's position is the anchor centre measured from the popup's left edge, and a
		// popup above the anchor points down.
		showArrow((onTop) ? ARROW_DOWN : ARROW_UP, anchorRect.centerX() - xPos,
				rootWidth);

		// The cast holds because RelativeLayout.LayoutParams extends MarginLayoutParams.
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) root
				.getLayoutParams();
		param.leftMargin = xPos;
		param.topMargin = yPos;
	}

	/**
	 * mContentView still refers to the detached view, so a later show displays an empty container
	 * unless setContentView is called again.
	 */
	public void dismiss() {
		if (mContentView != null)
			mContentContainer.removeView(mContentView);
		parentView.removeView(root);

		setShowing(false);
	}

	/**
	 * With arrowWidth 40 and rootWidth 400, requestedX 50 gives leftMargin 40, 380 gives
	 * 400-80-5=315, and 200 gives 180; hidden arrows stay INVISIBLE and keep their space.
	 */
	private void showArrow(int whichArrow, int requestedX, int rootWidth) {
		for (int i = 0; i < arrows.length; i++) {
			if (i == whichArrow) {
				arrows[i].setVisibility(View.VISIBLE);
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrows[i]
						.getLayoutParams();
				int arrowWidth = arrows[i].getMeasuredWidth();
				if (requestedX - arrowWidth / 2 < arrowWidth)
					param.leftMargin = arrowWidth;
				else if (requestedX + arrowWidth + arrowWidth / 2 > rootWidth)
					param.leftMargin = rootWidth - (arrowWidth << 1) - EXTRA_MARGIN;
				else
					param.leftMargin = requestedX - arrowWidth / 2;
			} else {
				arrows[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Any previous content view is removed first; the new view must have no parent, or addView
	 * throws.
	 */
	public void setContentView(View contentView) {
		if (mContentView != null) {
			mContentContainer.removeView(mContentView);
		}
		mContentView = contentView;
		mContentContainer.addView(mContentView);
	}

	public void setBackgroundResource(int resId) {
		mContentContainer.setBackgroundResource(resId);
	}

	/**
	 * All four arrows get the same image.
	 */
	public void setArrowResource(int resId) {
		for (int i = 0; i < arrows.length; i++) {
			arrows[i].setImageResource(resId);
		}
	}

	public boolean isShowing() {
		return isShowing;
	}

	private void setShowing(boolean isShowing) {
		this.isShowing = isShowing;
	}
}
