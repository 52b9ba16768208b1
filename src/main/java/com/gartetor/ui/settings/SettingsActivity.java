/*
 * Runs the settings screen: theme colour picker, screen-brightness slider, cache clearing, offline
 * download settings, About, and feedback, which requires login. The colour radio buttons are laid
 * out in a runnable posted from onCreate, because view widths are only known after layout.
 * Brightness is previewed while the slider is dragged and saved when it is released.
 * ClearCacheService is bound in onResume and unbound in onPause. Once connected, the activity
 * registers itself as listener and starts a size calculation, whose result comes back through the
 * ClearCacheListener callbacks. On exit the activity returns RESULT_OK with "isUpdate" only if the
 * theme index changed.
 */
package com.gartetor.ui.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.elnoren.core.util.AppGlobalConfig;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.reader.note.FileManager;
import com.gartetor.ApplicationConfig;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.MyStyle;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.school.SchoolDistrictActivity;
import com.gartetor.ui.LoginActivity;
import com.gartetor.util.DisplayUtil;
import com.gartetor.util.L;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.ScreenBrightnessTool;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;
import com.gartetor.widget.RadioButtonCenter;
import com.gartetor.widget.SettingsItemView;
import com.google.inject.Inject;
import com.superlib.R;

public class SettingsActivity extends DefaultActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, ServiceConnection, ClearCacheService.ClearCacheListener{
	public static final int PAGENEEDREFRESH = 4;
	private final String TAG = SettingsActivity.class.getSimpleName();
	private TextView tvTitle;
	public SqliteCollectionsDao collectionsDao;
	public SqliteSiteDao siteDao;
	/**
	 * Recomputed on every touch: true while the top of the scroll content is at or below the
	 * bottom of the title.
	 */
	private boolean isOnTop = true;

	@Inject
	protected IShelfDao shelfDao;

	private ScrollView scrollView;//设置主滚动内容控件

	// control Views
	private SeekBar sbScreenBrightness;//屏幕亮度设置条
	private ImageView ibtnDone;//完成
	private RadioGroup rgSelectStyle;
	
	private SettingsItemView vOfflineDownloadSetting;//离线订阅选项
	private SettingsItemView vClearCache;//清除缓存选项
	private SettingsItemView vSuggestion;//意见反馈
	private SettingsItemView vAbout;//关于

	/**
	 * Set only while the finger is on the slider, so the setProgress call in injectViews does not
	 * trigger a preview.
	 */
	private boolean touchingBrightness = false;//记录当前用户正在调整屏幕亮度
	/**
	 * Theme index taken at creation and compared in setFinish to decide whether to return a
	 * result.
	 */
	private int oldStyle;

	/**
	 * Position i holds the button for theme index i. The layout loop reads
	 * MyStyle.getStylesLenght() entries, so that count cannot exceed six.
	 */
	private final int[] rbtnIds = {
			R.id.btnBlueStyle,
			R.id.btnPurpleStyle,
			R.id.btnRedStyle,
			R.id.btnPinkStyle,
			R.id.btnGreenStyle,
			R.id.btnYellowStyle
	};
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		oldStyle = MyStyle.MY_STYLE;
		setContentView(R.layout.settings);
		setGestureDetector();
		injectViews();
		
		// Posted so that it runs after the first layout pass, when getWidth returns real sizes.
		rgSelectStyle.post(new Runnable() {
			@Override
			public void run() {
				initSelectStyleRadioGroup();
			}
		});
	}
	
	private void initSelectStyleRadioGroup(){
		int rgWidth = getRadioButtonGroupWidth();
		int rbtnWidth = findViewById(rbtnIds[0]).getWidth();
		// Six buttons have ten inner margins. For example, a 600px group with 80px buttons gives
		// (600-480)/10 = 12px per side, so 24px between buttons. A 400px group gives -8, which is
		// raised to 1dp.
		L.i(TAG, "rgWidth:" + rgWidth + ", rbtnWidth:" + rbtnWidth);
		//第一个和最后一个rbtn的左右margin设置为0, 其余为equalMargin, 
		int equalMargin = (rgWidth - rbtnWidth * 6) / 10;
		
		//保持6个颜色选择按钮，左右两边各留最小1dp的空间
		int perMargin = Math.max(DisplayUtil.dp2px(context, 1), equalMargin);
		
		//初始化按钮的选中态，位置等
		for (int i = 0; i < MyStyle.getStylesLenght(); i++) {
			// Buttons are checked here before the listener below is attached, so setting the
			// current theme does not save it again.
			RadioButtonCenter radioButton = (RadioButtonCenter) findViewById(rbtnIds[i]);
			radioButton.setCenterDrawable(getResources().getDrawable(R.drawable.btn_select_style));
			
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
			int leftMargin = i == 0 ? 0:perMargin;
			int rightMargin = i == MyStyle.getStylesLenght() - 1 ? 0:perMargin;
			L.i(TAG, "leftMargin:" + leftMargin + ", rightMargin:" + rightMargin);
			params.leftMargin = leftMargin;
			params.rightMargin = rightMargin;
			radioButton.setLayoutParams(params);
			
			if(MyStyle.MY_STYLE == i){
				radioButton.setChecked(true);
			}else{
				radioButton.setChecked(false);
			}
		}
		// Maps the checked id back to its index, then stores, reports and saves that index; an id
		// not in rbtnIds changes nothing.
		rgSelectStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < rbtnIds.length; i++) {
					if(checkedId == rbtnIds[i]){
						MyStyle.MY_STYLE = i;
						StatWrapper.onChangeThemeStyle(SettingsActivity.this);
						RssSharedData.saveMyStyle(context, MyStyle.MY_STYLE);
					}
				}
			}
		});

	}
	
	/**
	 * Width left for the buttons: the row width minus the label and a 15dp right margin, e.g. 720
	 * - 120 - 30 = 570px when 15dp is 30px.
	 */
	private int getRadioButtonGroupWidth(){
		View rlSelectStyle = findViewById(R.id.rlSelectStyle);
		View tvSelectStyle = findViewById(R.id.tvSelectStyle);
		
		int horizontalScrollViewRightMargin = DisplayUtil.dp2px(context, 15);
		int rgWidth = rlSelectStyle.getWidth()
				- tvSelectStyle.getWidth()
				- horizontalScrollViewRightMargin;
		return rgWidth;
	}

	private GestureDetector gestureDetector;
	private void setGestureDetector(){
		// Uses MyGestureListener with an empty onFling2DownDetected override.
		gestureDetector = new GestureDetector(this, new MyGestureListener(this){
			@Override
			public void onFling2DownDetected() {
			}
		});
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		/** 手势识别 */
		if (gestureDetector != null) {
			// The detector's result is not used, so every event still reaches the views below.
			gestureDetector.onTouchEvent(ev);
		}
		
		if(scrollView != null && scrollView.getChildAt(0) != null && tvTitle != null){
			int[] contentLocation = new int[2];
			scrollView.getChildAt(0).getLocationInWindow(contentLocation);
			
			int[] titleLocation = new int[2];
			tvTitle.getLocationInWindow(titleLocation);
			// Bottom edge of the title in window coordinates, which is where the scroll content
			// sits when it is not scrolled.
			int scrollViewInitTop = tvTitle.getHeight() + titleLocation[1];
			if(contentLocation[1] >= scrollViewInitTop){
				isOnTop = true;
			}else{
				isOnTop = false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	/*
	 * 初始化view
	 */
	private void injectViews() {
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.setting);
		ibtnDone = (ImageView) findViewById(R.id.btnDone);
		ibtnDone.setOnClickListener(this);

		rgSelectStyle = (RadioGroup) findViewById(R.id.rgSelectStyle);
		// Only the row and its divider are hidden; the posted radio group setup still runs.
		if(!ApplicationConfig.isVisibleSelectStyle){
			findViewById(R.id.rlSelectStyle).setVisibility(View.GONE);
			findViewById(R.id.middleLine).setVisibility(View.GONE);
		}
		
		// Offline download and clear cache are the two item slots of one shared container, looked
		// up inside it.
		View v = findViewById(R.id.offlineDownloadSetting);
		vOfflineDownloadSetting = (SettingsItemView) v.findViewById(R.id.settingsItem1);
		vOfflineDownloadSetting.setOnClickListener(this);
		vOfflineDownloadSetting.setTitle(R.string.offline_download_setting);
		
		vClearCache = (SettingsItemView) v.findViewById(R.id.settingsItem2);
		vClearCache.setOnClickListener(this);
		vClearCache.setTitle(R.string.clear_cache);
		

		// screen brightness, seekbar
		sbScreenBrightness = (SeekBar) findViewById(R.id.sbScreenBrightness);
		sbScreenBrightness.setOnSeekBarChangeListener(this);
		float brightness = AppGlobalConfig.getScreenBrightness(context);
		// -1 means no saved value; the system brightness (0–255) is then scaled to 0–1. For
		// example, 128 becomes 0.502, which is progress 50 on a slider with a maximum of 100.
		if (brightness == -1) {
			brightness = ScreenBrightnessTool.Builder(context).getSystemBrightness() / 255f;
		}
		int precent = (int) (brightness * sbScreenBrightness.getMax());
		sbScreenBrightness.setProgress(precent);
		
		v = findViewById(R.id.suggestions);
		vSuggestion = (SettingsItemView) v.findViewById(R.id.settingsItem1);
		vSuggestion.setOnClickListener(this);
		vSuggestion.setTitle(R.string.suggestions);
		
		//关于选项，是否显示由配置决定
		vAbout = (SettingsItemView) v.findViewById(R.id.settingsItem2);
		vAbout.setTitle(R.string.about);
		vAbout.setOnClickListener(this);
		// Hides the About item together with its divider.
		if(!ApplicationConfig.isVisibleAbout){
			vAbout.setVisibility(View.GONE);
			v.findViewById(R.id.settingsDivider1).setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		setFinish();
	}

	/**
	 * Both Back and the done icon end here. Without a theme change no result is set.
	 */
	public void setFinish(){
		Intent data = new Intent();
		if (oldStyle != MyStyle.MY_STYLE) {
			data.putExtra("isUpdate", true);
			setResult(RESULT_OK, data);
		}
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected boolean animationStart;
	protected boolean isAnimationStart;

	@Override
	public void onClick(View v) {
		if (v.equals(vClearCache)) {//清除缓存
			// Clearing needs a connected binder; the stat event is logged whether or not the
			// service is bound.
			if(clearCacheBinder != null){
				clearCacheBinder.clearCache();
			}
			StatWrapper.onClearCache(this);
		}else if (v.equals(vOfflineDownloadSetting)){
			showRssDownloadSettings();
		}else if(v.equals(vAbout)){
			startActivity(new Intent(this, AboutSuperlibActivity.class));
			overridePendingTransition(R.anim.slide_in_right,R.anim.scale_out_left);
		}else if(v.equals(vSuggestion)){
			// Feedback opens only for a logged-in user; otherwise the login prompt is shown.
			if(pleaseLoginFirst()){
				startActivity(new Intent(this, SuggestionActivity.class));
				overridePendingTransition(R.anim.slide_in_right,R.anim.scale_out_left);
				StatWrapper.onSubmitSuggestion(this);
			}
		}else if(v.equals(ibtnDone)){
			setFinish();
		}
	}
	
	/**
	 * Returns true when logged in. Otherwise it shows a dialog and returns false. Yes goes to the
	 * configured external action if one is set, else to school selection when no school id (-1) is
	 * saved, else to the login screen.
	 */
	public boolean pleaseLoginFirst(){
		if (SaveLoginInfo.getMode(this) == SaveLoginInfo.UNLOGIN) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.please_login)
				.setMessage(R.string.please_login_msg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					
					// 如果配置了外部登录的Action，则跳转至该Action，否则若有学校ID，则进登录页登陆，若无ID，则进学校区域页选择学校登陆
					if(ApplicationConfig.SelectSchoolOrLogin != null){
						intent.setAction(ApplicationConfig.SelectSchoolOrLogin);
					}else{
						if(SaveLoginInfo.getSchoolId(context) == -1){
							intent.setClass(context, SchoolDistrictActivity.class);
						}else{
							intent.setClass(context, LoginActivity.class);
						}
					}
					startActivity(intent);
				}
			}).setNegativeButton(R.string.no, null).create().show();
			return false;
		}
		return true;
	}

	@Override
	public void onContentChanged() {
		L.i(TAG, "onContentChanged!");
		super.onContentChanged();
	}

	public void showRssDownloadSettings() {
		Intent intent = new Intent(this, RssDownloadSettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the bind in onResume, so the service is bound only while this screen is in
		// the foreground.
		unbindService(this);
		StatWrapper.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// BIND_AUTO_CREATE starts the service if needed; each resume connects again and
		// recalculates the cache size.
		bindService(new Intent(this, ClearCacheService.class), this, Context.BIND_AUTO_CREATE);
		StatWrapper.onResume(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (touchingBrightness) {
			// Progress is turned into a 0–1 fraction, e.g. 40 of 100 gives 0.4, which is previewed
			// but not yet saved.
			float value = progress / (float) (seekBar.getMax());
			ScreenBrightnessTool.brightnessPreviewFromPercent(this, value);
			StatWrapper.onChangeLightness(this);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		touchingBrightness = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		float value = progress / (float) (seekBar.getMax());
		// Saved only when the finger is released, which keeps the preview separate from the stored
		// value.
		AppGlobalConfig.saveScreenBrightness(context, value);
		touchingBrightness = false;
	}
	
	private ClearCacheService.ClearCacheBinder clearCacheBinder;
	@Override
	public void onCalcCacheNotFinished() {
		ToastManager.showTextToast(this, R.string.message_remove_cache_not_finished);
	}

	@Override
	public void onCalcCacheFinished(long size) {
		// Shows the formatted size in parentheses beside the clear-cache item.
		vClearCache.setRightDescription("(" + FileManager.formatFileSize(size) + ")");
		vClearCache.setRightDescriptionVisibility(android.view.View.VISIBLE);
	}

	@Override
	public void onClearCacheFinished() {
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast assumes ClearCacheService returns its ClearCacheBinder. The listener is
		// registered before calculateCacheSize so the result reaches this activity.
		clearCacheBinder = (ClearCacheService.ClearCacheBinder) service;
		clearCacheBinder.setClearCacheListener(this);
		clearCacheBinder.calculateCacheSize();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

}
