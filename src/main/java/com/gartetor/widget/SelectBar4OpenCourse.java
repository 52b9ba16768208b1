/*
 * Draws a tab bar of TextView children, each given an equal share of the screen width, with a
 * filled rounded rectangle behind the selected tab. A click moves the target rectangle to that
 * tab, turns its text white, forwards the click and flags the move. onDraw then slides the drawn
 * rectangle toward the target by a tenth of the bar width each frame, calling moveAnimationOver
 * once it arrives. Both rectangles are created on the first draw from the child at targetPosition;
 * until then, changeSelectedView and setCurItem leave them unset.
 */
package com.gartetor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartetor.util.DisplayUtil;
import com.gartetor.util.L;
import com.superlib.R;

public class SelectBar4OpenCourse extends LinearLayout {

	protected static final String TAG = SelectBar4OpenCourse.class.getSimpleName();

	public SelectBar4OpenCourse(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw unless this is cleared, and the highlight is drawn there.
		setWillNotDraw(false);
		paint = new Paint();
		paint.setAntiAlias(true);
		offSetX = computeVerticalScrollOffset();
	}
	
	public SelectBar4OpenCourse(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	/**
	 * Every child must be a TextView. Its tag holds its index, which the click handler reads back
	 * as the position. The last child gets the highlighted text colour at start.
	 */
	private void initView() {
		int count = getChildCount();
		if (count == 0)
			throw new RuntimeException("at least put one text view in the xml for SelectBar4Erya");
		for (int i = 0; i < count; i++) {
			TextView textView = (TextView) getChildAt(i);
			ViewGroup.LayoutParams params = textView.getLayoutParams();
			params.width = DisplayUtil.getScreenWidthInPx(getContext()) / count;
			OnClickListener viewOnClick = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 变换颜色和移动
					changeSelectedView((Integer) v.getTag());
					if (selectedViewOnClick != null) {
						selectedViewOnClick.onClick(v);
					} else {
						L.e(TAG, "selectedViewOnClick is null, is it should be null?");
					}
				}
			};
			textView.setTag(i);
			textView.setOnClickListener(viewOnClick);

			if (i == count - 1) {
				setTextColor(textView);
			}
		}

	}

	/**
	 * moveOver makes onDraw report arrival once. invalidate starts the slide.
	 */
	public void changeSelectedView(int position) {
		View v = getChildAt(position);
		setRectLocation(v, targetRectF);
		setTextColor(v);
		moveOver = true;
		invalidate();
	}

	private void setRectLocation(View v, RectF rectF) {
		if (rectF != null) {
			rectF.left = initLeft(v);
			rectF.right = initRight(v);
			rectF.top = initTop(v);
			rectF.bottom = initBottom(v);
		}

	}

	/**
	 * Children that are not TextViews keep their colours.
	 */
	private void setTextColor(View v) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof TextView) {
				if (child.equals(v)) {
					((TextView) child).setTextColor(Color.WHITE);
				} else {
					((TextView) child).setTextColor(getResources().getColor(R.color.list_content_text));
				}
			}
		}
	}

	/**
	 * @description: 设置滚动条的位置
	 * @param position
	 */
	public void setCurItem(final int position) {
		targetPosition = position;
		post(new Runnable() {

			@Override
			public void run() {
				setRectLocation(getChildAt(position), targetRectF);
				setRectLocation(getChildAt(position), currentRect);
			}
		});

	}

	public interface SelectedViewOnClickListener {
		/**
		 * @description: 移动滚动条结束后
		 */
		void moveAnimationOver();

		void onClick(View selectedView);
	}

	private boolean moveOver = false;
	private int targetPosition = 0;
	private RectF currentRect;
	private RectF targetRectF;
	private Paint paint;
	public int offSetX;

	public void setSelectedViewOnClickListener(SelectedViewOnClickListener selectedViewOnClickListener) {
		this.selectedViewOnClick = selectedViewOnClickListener;
	}

	private SelectedViewOnClickListener selectedViewOnClick;

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// For a 720 px bar, step is 72, so a gap of 50 px snaps straight to the target, and larger
		// gaps shrink by 72 each frame. Every call to invalidate schedules the next frame until
		// the left edges match.
		int step = getWidth() / 10;
		canvas.drawColor(Color.rgb(240, 240, 240));
		paint.setColor(Color.rgb(0, 160, 222));
		paint.setStyle(Paint.Style.FILL);
		TextView initRectView = (TextView) getChildAt(targetPosition);
		initRect(initRectView);
		if (Math.abs(currentRect.left - targetRectF.left) < step) {
			currentRect.left = targetRectF.left;
			currentRect.right = targetRectF.right;
		}
		if (currentRect.left > targetRectF.left) {
			currentRect.left -= step;
			currentRect.right -= step;
			invalidate();
		}
		if (currentRect.left < targetRectF.left) {
			currentRect.left += step;
			currentRect.right += step;
			invalidate();
		}
		if (currentRect.left == targetRectF.left && moveOver) {
			if (selectedViewOnClick != null) {
				selectedViewOnClick.moveAnimationOver();
			} else {
				L.e(TAG, "selectedViewOnClick is null, is it should be null?");
			}
			moveOver = false;
		}
		int roundX = 1;
		int roundY = 1;
		canvas.drawRoundRect(currentRect, roundX, roundY, paint);
	}

	/**
	 * Creates each rectangle only once; later calls change nothing.
	 */
	private void initRect(View initRectView) {
		if (currentRect == null) {
			currentRect = new RectF(initLeft(initRectView), initTop(initRectView), initRight(initRectView), initBottom(initRectView));
		}
		if (targetRectF == null) {
			targetRectF = new RectF(initLeft(initRectView), initTop(initRectView), initRight(initRectView), initBottom(initRectView));
		}

	}

	private int initBottom(View v) {
		return v.getBottom();
	}

	private int initTop(View v) {
		return v.getTop();
	}

	private int initRight(View v) {
		return v.getRight();
	}

	private int initLeft(View v) {
		return v.getLeft();
	}

}
