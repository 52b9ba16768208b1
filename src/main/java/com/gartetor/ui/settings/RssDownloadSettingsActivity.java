/*
 * Lets the user pick which subscriptions are downloaded for offline reading, and holds a wifi-only
 * setting and an all-online switch. Only entries of resource type 5 or 2 whose site id lacks the
 * fixed header are listed. Taps and switch changes set each entry's readOffline flag in memory,
 * save it through collectionsDao, and add or remove download items in RssDownloadService when its
 * binder is connected. checkedCount follows how many listed entries are marked and drives the
 * all-online switch. The list is rebuilt in onResume when the subscription version code in
 * RssSharedData has changed.
 */
package com.gartetor.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteUserSettingDao;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.document.RssDownloadCollectionsInfo;
import com.gartetor.document.UserSettingInfo;
import com.gartetor.logic.RssDownloadService;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.util.AnimationHelper;
import com.gartetor.util.MyGestureListener;
import com.gartetor.widget.Switch;
import com.superlib.R;

import java.util.ArrayList;
import java.util.List;

public class RssDownloadSettingsActivity extends DefaultActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, ServiceConnection {

	private DownLoadSettingAdapter1 settingAdapter;
	private List<RssCollectionsInfo> subscirptedList;
	private SqliteCollectionsDao collectionsDao;
	
	private ListView lvSubscripted;
	private TextView tvTitle;
	private Button btnBack;
	private Switch swhWifiOnly;
	private Switch swHAllOnline;
	private GestureDetector gestureDetector;
	private RssDownloadService.RssDownloadBinder binder;
	private RssDownloadService.DownloadTaskManager downloadTaskManager;
	private Context context;
	/**
	 * Version code seen at the last load; onResume compares against it to decide whether to
	 * reload.
	 */
	private long subscriptionVersion = 0;
	private UserSettingInfo userSettingInfo;
	private SqliteUserSettingDao userSettingDao;
	/**
	 * Number of listed entries whose readOffline is 1. getSubscriptionsFromDao resets it,
	 * itemCheckChanged moves it by one, and the all-online switch sets it to 0 or the list size.
	 */
	private int checkedCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_download_settings);
		context = this;
		injectViews();
		setGestureDetector();
		initData();
		Intent intent = new Intent(this, RssDownloadService.class);
		// Flags of 0 do not create the service, so the binder only arrives if the service is
		// already running; until then binder stays null and every binder call is guarded.
		bindService(intent, this, 0);
	}

	private void injectViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("离线管理");
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		lvSubscripted = (ListView) findViewById(R.id.lv_downLoadSettingList);
		
		swhWifiOnly = (Switch) findViewById(R.id.swh_OnlyWifi);
		swHAllOnline = (Switch) findViewById(R.id.swh_AllOnline);
	}
	
	
	private void setGestureDetector() {
		gestureDetector = new GestureDetector(this, new MyGestureListener(this) {
			
			@Override
			public void onFling2RightDetected() {
				AnimationHelper.finishWithAnimation(RssDownloadSettingsActivity.this);
			}
			
		});
	}
	
	private void initData() {
		collectionsDao = SqliteCollectionsDao.getInstance(getApplicationContext());
		subscirptedList = new ArrayList<RssCollectionsInfo>();
		getSubscriptionsFromDao();
		settingAdapter = new DownLoadSettingAdapter1(this, subscirptedList);
		settingAdapter.setOnItemCheckedChangedListener(new DownLoadSettingAdapter1.OnItemCheckedChangedListener() {
			@Override
			public void onItemChecked(RssCollectionsInfo collectionInfo, boolean checked) {
				itemCheckChanged(collectionInfo, checked);
			}
		});
		
		lvSubscripted.setAdapter(settingAdapter);
		lvSubscripted.setOnItemClickListener(this);
		
		String userName = SaveLoginInfo.getUsername(this);
		userSettingDao = SqliteUserSettingDao.getInstance(getApplicationContext());
		// get returns null for a user with no saved row; the default built here has wifiOnly 0 and
		// is stored only once the wifi switch changes.
		userSettingInfo = userSettingDao.get(userName);
		if(null == userSettingInfo){
			userSettingInfo = new UserSettingInfo();
			userSettingInfo.setUsername(userName);
			userSettingInfo.setWifiOnly(0);
		}
		
		// The state is set before the listener is attached, so loading it does not write back to
		// the dao.
		swhWifiOnly.setChecked(userSettingInfo.getWifiOnly()==1);
		swhWifiOnly.setOnCheckedChangeListener(this);
		swHAllOnline.setOnCheckedChangeListener(this);
		
		subscriptionVersion = RssSharedData.getSubscriptionVersionCode(this);
	}
	
	/**
	 * Callers have already set readOffline on collectionInfo; this method saves the flag, syncs
	 * the service and keeps checkedCount and the all-online switch in step. Example: with 3
	 * entries and 2 marked, marking the third makes checkedCount 3, equal to the list size, so the
	 * switch turns on.
	 */
	public void itemCheckChanged(RssCollectionsInfo collectionInfo, boolean checked) {
		RssDownloadCollectionsInfo downloadCollection = new RssDownloadCollectionsInfo(collectionInfo);
		if(checked){
			if(binder != null){
				binder.addDownloadItem(downloadCollection);
			}
			collectionsDao.updateToReadOffLine(SaveLoginInfo.getSchoolId(context), SaveLoginInfo.getUsername(context), collectionInfo.getSiteId());
			checkedCount ++;
			if(checkedCount == subscirptedList.size()){
				// The listener is attached here, so a change it fires runs the on branch of
				// onCheckedChanged, which skips entries already marked and sets checkedCount to
				// the list size.
				swHAllOnline.setChecked(true);
			}
		}else{
			collectionsDao.resetReadOffLine(SaveLoginInfo.getSchoolId(context), SaveLoginInfo.getUsername(context), collectionInfo.getSiteId());
			// The all-online switch goes off without its listener, which would reset every entry.
			swHAllOnline.setOnCheckedChangeListener(null);
			swHAllOnline.setChecked(false);
			swHAllOnline.setOnCheckedChangeListener(this);
			checkedCount -- ;
			if(binder != null){
				binder.removeDownloadItem(downloadCollection);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		long version = RssSharedData.getSubscriptionVersionCode(this);
		if(version != subscriptionVersion){
			subscriptionVersion = version;
			getSubscriptionsFromDao();
			// subscirptedList is cleared and refilled in place, so the adapter, which was given
			// that same list, only needs a notify.
			settingAdapter.notifyDataSetChanged();
		}
	}

	
	public void getSubscriptionsFromDao() {
		List<RssCollectionsInfo> tempList = collectionsDao.getByOwner(SaveLoginInfo.getSchoolId(context), SaveLoginInfo.getUsername(context));
		// checkedCount is recounted from the loaded flags rather than carried over.
		subscirptedList.clear();
		checkedCount = 0;
		if (tempList != null) {
			for (RssCollectionsInfo c : tempList) {
				if (c.getSiteId().startsWith(getString(R.string.fixed_site_id_header))) {
					// entries with a fixed site id are skipped
				} else {
					// Only resource types 5 and 2 are listed.
					if (c.getResourceType() == 5 || c.getResourceType() == 2) {
						subscirptedList.add(c);
						// count entries already marked for offline reading
						if(c.getReadOffline() == 1){
							checkedCount ++;
						}
					}
				}
			}
		}
		
		// With no entries both sides are 0, so the all-online switch is set on for an empty list.
		if(checkedCount == subscirptedList.size()){
			swHAllOnline.setChecked(true);
		}else{
			// The listener is removed while turning off, because its off branch would clear every
			// entry's flag.
			swHAllOnline.setOnCheckedChangeListener(null);
			swHAllOnline.setChecked(false);
			swHAllOnline.setOnCheckedChangeListener(this);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.equals(btnBack)) {
			onBackPressed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity only sees touches its views did not consume; a rightward fling finishes it
		// with an animation.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		binder = (RssDownloadService.RssDownloadBinder) service;
		if(binder != null){
			// The same userSettingInfo object is later changed by the wifi switch.
			binder.setUserSettingInfo(userSettingInfo);
			downloadTaskManager = binder.getDownloadTaskManager();
		}	
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Guards against positions outside the list.
		if (position >= 0 && position < subscirptedList.size()) {
			RssCollectionsInfo collectionInfo = subscirptedList.get(position);
			// Toggles the flag first, then lets itemCheckChanged persist it and sync the service.
			if(collectionInfo.getReadOffline() == 1){
				collectionInfo.setReadOffline(0);
				itemCheckChanged(collectionInfo, false);
			}else{
				collectionInfo.setReadOffline(1);
				itemCheckChanged(collectionInfo, true);
			}
			
			settingAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId() == R.id.swh_OnlyWifi){
			// Stored as 1 or 0 and written at once.
			userSettingInfo.setWifiOnly(isChecked ? 1 : 0);
			userSettingDao.insertOrUpdate(userSettingInfo);
			if(!isChecked){
				// Turning wifi-only off restarts the task manager only when it is idle and its net
				// flag is false.
				if(downloadTaskManager != null && !downloadTaskManager.isRunning() && !downloadTaskManager.isNetReady()){
					downloadTaskManager.setNetReady(true);
					downloadTaskManager.start();
				}
			}
		}else if(buttonView.getId() == R.id.swh_AllOnline){
			int schoolId = SaveLoginInfo.getSchoolId(this);
			String userName = SaveLoginInfo.getUsername(this);
			if(isChecked){
				// Only unmarked entries are queued and saved, so marked ones are not added to the
				// service a second time.
				for(RssCollectionsInfo c : subscirptedList){
					if(c.getReadOffline() == 0){
						c.setReadOffline(1);
						RssDownloadCollectionsInfo downloadCollection = new RssDownloadCollectionsInfo(c);
						if(binder != null){
							binder.addDownloadItem(downloadCollection);
						}
						collectionsDao.updateToReadOffLine(schoolId, userName, c.getSiteId());
					}
				}
				checkedCount = subscirptedList.size();
				settingAdapter.notifyDataSetChanged();
			}else{
				// Every entry is cleared and saved, then the service drops all items in one call.
				for(RssCollectionsInfo c : subscirptedList){
					c.setReadOffline(0);
					collectionsDao.resetReadOffLine(schoolId, userName, c.getSiteId());
				}
				if(binder != null){
					binder.removeAllDownloadItems();
				}
				checkedCount = 0;
				settingAdapter.notifyDataSetChanged();
			}
		}
	}

}
