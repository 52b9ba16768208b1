/*
 * Popup for brightness, day and night mode, page mode, screen timeout and font size. The setters
 * only store values that initViews reads, so they must come before it. initViews then hands those
 * values to three static binders, which ReadPdgSettingPopupWindow and LightnessPopupWindow also
 * use on their own views. Each binder sends every user change straight to the
 * ReaderViewActionListener.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.elnoren.reader.PageModeAdapter;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.util.PageModeUtil;
import com.elnoren.readerex.R;

/**
 * 阅读设置：亮度、日间夜间、翻页方式、屏幕关闭时间、字号
 */
public class ReadSettingsPopupWindow extends ReaderPopupWindow {
	/**
	 * Radio buttons in mode order: position i in this array is screen-close mode i.
	 */
	private static final int[] SCREEN_CLOSE_MODES = { R.id.screen_close_0, R.id.screen_close_1, R.id.screen_close_2,
			R.id.screen_close_3 };
	private int mPageMode;
	private int mLightness;
	private int mScreenCloseMode;
	private int mZoomState;

	public ReadSettingsPopupWindow(Activity activity, View anchor, View popupView) {
		super(activity, anchor, popupView);
	}

	@Override
	public void initViews() {
		bindLightness(mContentView, mLightness, mListener);
		bindPageMode(mContentView, mPageMode, mReadMode, mListener);
		bindScreenCloseMode(mContentView, mScreenCloseMode, mListener);
		View bigger = mContentView.findViewById(R.id.btn_font_bigger);
		View smaller = mContentView.findViewById(R.id.btn_font_smaller);
		// Zoom state 1 disables the bigger button and -1 disables the smaller one; any other value
		// leaves both enabled.
		bigger.setEnabled(mZoomState != 1);
		smaller.setEnabled(mZoomState != -1);
		bigger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zoom code 1 enlarges the text; the smaller button sends 0.
				mListener.onActionZoom(1);
			}
		});
		smaller.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onActionZoom(0);
			}
		});
	}

	/** 亮度（遮罩透明度 alpha 越小越亮）与日间、夜间按钮 */
	static void bindLightness(View root, int alpha, final ReaderViewActionListener listener) {
		SeekBar bar = (SeekBar) root.findViewById(R.id.lightness_seekbar);
		// The bar runs from 0 to 200 with position = 200 − alpha, so alpha 50 puts it at 150.
		bar.setMax(200);
		bar.setProgress(200 - alpha);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are reported, and the listener receives the bar position, not
				// the alpha.
				if (fromUser) {
					listener.onLightnessValueChange(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				listener.onLightnessChangeEnd();
			}
		});
		root.findViewById(R.id.btn_day_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onReadModeChange(0);
			}
		});
		root.findViewById(R.id.btn_night_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onReadModeChange(1);
			}
		});
	}

	/** 翻页方式：卷页、左右滑动、上下滑动 */
	static void bindPageMode(View root, int pageMode, int readMode, final ReaderViewActionListener listener) {
		AbsListView list = (AbsListView) root.findViewById(R.id.page_mode_list);
		PageModeAdapter adapter = new PageModeAdapter(root.getContext());
		adapter.setReadMode(readMode);
		// PageModeUtil turns the stored page mode into a list position, and a click maps the
		// position back through the same utility's list.
		adapter.setSelectedItem(PageModeUtil.getPosByState(pageMode));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onPageModeChange(PageModeUtil.getListPageMode().get(position).getReadInfoState());
			}
		});
	}

	/** 屏幕关闭时间：系统设置、5、10、30 分钟 */
	static void bindScreenCloseMode(View root, int mode, final ReaderViewActionListener listener) {
		RadioGroup group = (RadioGroup) root.findViewById(R.id.screen_close_group);
		// Modes outside 0..3 are clamped, so 7 checks the last button and −2 checks the first. The
		// listener is attached after check, so the initial choice is not reported.
		group.check(SCREEN_CLOSE_MODES[Math.max(0, Math.min(mode, 3))]);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Turns the checked id back into its index in SCREEN_CLOSE_MODES.
				for (int i = 0; i < SCREEN_CLOSE_MODES.length; i++) {
					if (SCREEN_CLOSE_MODES[i] == checkedId) {
						listener.onScreenCloseModeChange(i);
					}
				}
			}
		});
	}

	public void setPageMode(int pageMode) {
		mPageMode = pageMode;
	}

	public void setLightnessValue(int alpha) {
		mLightness = alpha;
	}

	public void setScreenCloseMode(int mode) {
		mScreenCloseMode = mode;
	}

	public void setZoomBtnEnable(int zoomState) {
		mZoomState = zoomState;
	}

	public void viewTextSizeView(int visibility) {
		mContentView.findViewById(R.id.text_size_view).setVisibility(visibility);
	}
}
