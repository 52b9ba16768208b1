/*
 * Shows the user's channel tiles in a ScrollPagerView fed by SubscribedChannelsLoadTask. Each
 * loaded collection arrives as progress, and a null add tile is appended at the end. loadData
 * reruns the load on creation, on resume after the subscription version or user changes, on
 * LoginHelper's updateUI, and when RssCloudService reports an update. The service is started and
 * bound in onCreateView and unbound in onDestroy. The host activity must implement
 * OnShowSlidingMenuBarListener.
 */
package com.gartetor.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.elnoren.other.util.ConstantModule;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.logic.RssCloudService;
import com.gartetor.logic.SubscribedChannelsLoadTask;
import com.gartetor.myinterface.OnBackPressedInterface;
import com.gartetor.school.LoginHelper;
import com.gartetor.school.LoginStateListener;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.ui.rss.RssChannelContentActivity;
import com.gartetor.util.StatWrapper;
import com.gartetor.widget.ScrollPagerView;
import com.superlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的图书馆: the subscribed channels, the web apps and the fixed channels as pages of tiles.
 * In edit mode tiles are deleted and moved; the order is saved when editing ends.
 */
public class SubscriptionFragment extends Fragment implements OnBackPressedInterface, ScrollPagerView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, SubscriptionScrollPagerAdapter.OnItemDeleteListener, ServiceConnection {

	/**
	 * Implemented by the host activity, which onAttach casts to this type.
	 */
	public interface OnShowSlidingMenuBarListener {
		void onShowSlidingMenuBar();

		/**
		 * Called with the edit state: true when editing starts and false when it ends.
		 */
		void setKeepPrimaryScreen(boolean isNeedKeep);
	}

	private OnShowSlidingMenuBarListener mListener;
	private ScrollPagerView mPagerView;
	private ToggleButton mTbtnEdit;
	private SubscriptionScrollPagerAdapter mAdapter;
	/**
	 * The adapter holds this same list, so changes made here show after notifyDataSetChanged.
	 * After a load, a null entry at the end stands for the add tile.
	 */
	private final List<RssChannelInfo> mChannelList = new ArrayList<RssChannelInfo>();
	private SqliteCollectionsDao mCollectionsDao;
	/**
	 * The current load, kept so a newer load can cancel it and onDestroy can stop it.
	 */
	private SubscribedChannelsLoadTask mTask;
	/**
	 * Subscription version and user name as of the last load. onResume compares against them to
	 * decide whether to reload.
	 */
	private long mSubscriptionVersion;
	private String mUsername;
	/**
	 * Null until the service connects and again after it disconnects. Each use checks for that.
	 */
	private RssCloudService.RssCloudBinder mRssCloudBinder;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails here with a ClassCastException.
		mListener = (OnShowSlidingMenuBarListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subscription, container, false);
		view.findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onShowSlidingMenuBar();
			}
		});
		mTbtnEdit = (ToggleButton) view.findViewById(R.id.tbtnEdit);
		mTbtnEdit.setOnCheckedChangeListener(this);
		mPagerView = (ScrollPagerView) view.findViewById(R.id.spvSubscriptions);
		mCollectionsDao = SqliteCollectionsDao.getInstance(getActivity());
		mAdapter = new SubscriptionScrollPagerAdapter(getActivity(), mChannelList);
		mAdapter.setCollectionsDao(mCollectionsDao);
		mAdapter.setOnItemDeleteListener(this);
		mPagerView.setAdapter(mAdapter);
		mPagerView.setOnItemClickListener(this);
		// Recorded before the first load, so onResume reloads only after a later change.
		mSubscriptionVersion = RssSharedData.getSubscriptionVersionCode(getActivity());
		mUsername = SaveLoginInfo.getUsername(getActivity());
		loadData();
		// Removed in onDestroy, so the helper does not keep calling a destroyed fragment.
		LoginHelper.getInstance().addLoginStateListener(mLoginStateListener);
		LoginHelper.getInstance().getWebAppString(SaveLoginInfo.getSchoolId(getActivity()), mUsername, getActivity());
		// the cloud service syncs the subscriptions; the screens only bind to it
		getActivity().startService(new Intent(getActivity(), RssCloudService.class));
		// Flag 0 does not create the service; the startService call just before already has it
		// running.
		getActivity().bindService(new Intent(getActivity(), RssCloudService.class), this, 0);
		return view;
	}

	private void loadData() {
		// An unfinished earlier load is cancelled before a new one starts filling the same list.
		if (mTask != null && !mTask.isFinished()) {
			mTask.cancel(true);
		}
		mTask = new SubscribedChannelsLoadTask(getActivity());
		mTask.setCollectionsDao(mCollectionsDao);
		mTask.setAsyncTaskListener(new AsyncTaskListener() {
			@Override
			public void onPreExecute() {
				// Clears the list before rows arrive, so tiles from the previous load are not
				// kept.
				mChannelList.clear();
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onUpdateProgress(Object obj) {
				// Each collection is converted and shown as it arrives, so tiles appear one at a
				// time.
				mChannelList.add(ClassBridge.RssCollectionsInfo2RssChannelInfo((RssCollectionsInfo) obj));
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPostExecute(Object result) {
				// the add tile
				mChannelList.add(null);
				// The add tile goes last, after every channel.
				mAdapter.notifyDataSetChanged();
			}
		});
		mTask.execute("5");
	}

	@Override
	public void onResume() {
		super.onResume();
		long version = RssSharedData.getSubscriptionVersionCode(getActivity());
		String username = SaveLoginInfo.getUsername(getActivity());
		// a login or logout changes whose tiles the grid shows
		if (version != mSubscriptionVersion || !username.equals(mUsername)) {
			mSubscriptionVersion = version;
			mUsername = username;
			loadData();
		}
	}

	/**
	 * Reloads the tiles once the school's web apps for this user have changed.
	 */
	private final LoginStateListener mLoginStateListener = new LoginStateListener() {
		@Override
		public void updateUI(int state) {
			// The id argument is ignored; every updateUI reloads the tiles.
			loadData();
		}

		@Override
		public void loginStart(int state) {
		}

		@Override
		public void loginFinish(int state) {
		}

		@Override
		public void loginError(int state, String msg) {
		}

		@Override
		public void onCompeleteInfoDialogDismiss(int state) {
		}
	};

	private final RssCloudService.RssCloudListener mRssCloudListener = new RssCloudService.RssCloudListener() {
		@Override
		public void onUpdateSubscriptonConflict() {
			// Answers every conflict with false, without asking the user.
			mRssCloudBinder.updateSubscriptionConfict(false);
		}

		@Override
		public void onUpdateDone() {
			// Reloads the tiles after the service finishes a sync.
			loadData();
		}
	};

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The listener is added only once the binder arrives. Updates before that are not seen
		// here, though onResume may still reload.
		mRssCloudBinder = (RssCloudService.RssCloudBinder) binder;
		if (mRssCloudBinder != null) {
			mRssCloudBinder.addRssCloudListener(mRssCloudListener);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The binder is dropped, so deletions are not sent until the service reconnects.
		mRssCloudBinder = null;
	}

	@Override
	public void onDestroy() {
		// Listeners are removed and the service unbound before teardown, pairing the registrations
		// made in onCreateView.
		LoginHelper.getInstance().removeLoginStateListener(mLoginStateListener);
		if (mRssCloudBinder != null) {
			mRssCloudBinder.removeRssClouListener(mRssCloudListener);
		}
		getActivity().unbindService(this);
		if (mTask != null) {
			// Cancels the load whether or not it has finished.
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(int position) {
		RssChannelInfo channelInfo = mChannelList.get(position);
		// Taps do nothing in edit mode, and the add tile's null entry is ignored here.
		if (mAdapter.isEditMode() || channelInfo == null) {
			return;
		}
		Intent intent;
		// Checked in order: the bookshelf and video sites by uuid, then resource type 10 as a web
		// app, type 0 as a local screen, and anything else as RSS content.
		if (channelInfo.getUuid().equals(getString(R.string.site_id_my_bookshelf))) {
			intent = new Intent(ConstantModule.BookShelfAction);
			StatWrapper.onOpenBookShelf(getActivity());
		} else if (channelInfo.getUuid().equals(getString(R.string.site_id_tittle_video))) {
			intent = new Intent(getActivity(), TittleVideoActivity.class);
		} else if (channelInfo.getResourceType() == 10) {
			intent = new Intent(getActivity(), WebAppWebViewer.class);
			intent.putExtra("url", channelInfo.getUrl());
			intent.putExtra("title", channelInfo.getChannel());
			intent.putExtra("useClientTool", channelInfo.getUseClientTool());
		} else if (channelInfo.getResourceType() == 0) {
			// a local app's url names the screen that opens it
			intent = new Intent().setClassName(getActivity(), channelInfo.getUrl());
		} else {
			intent = new Intent(getActivity(), RssChannelContentActivity.class);
			intent.putExtra("channelInfo", channelInfo);
		}
		// Counted for every tile that opens, whichever branch built the intent.
		StatWrapper.onUseSubscribe(getActivity());
		startActivity(intent);
	}

	@Override
	public void onDelete(RssChannelInfo channelInfo, int position) {
		if (mRssCloudBinder != null) {
			// The subscription is removed through the service only while bound. The cover image
			// below is deleted in every case, and the result of that delete is ignored.
			mRssCloudBinder.deleteSubscription(channelInfo.getUuid(), channelInfo.getResourceType());
		}
		new File(PathUtil.getLocalSiteCoverPath(channelInfo.getUuid())).delete();
		// Redraws the grid after the delete.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The adapter's mode is set first, then the host is told, then the order is saved when
		// editing ends.
		mAdapter.setEditMode(isChecked);
		mListener.setKeepPrimaryScreen(isChecked);
		if (isChecked) {
			StatWrapper.onEditSubscribe(getActivity());
		} else {
			updateChannelOrder();
		}
		// Redraws the grid in both modes so the tiles show the new state.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 保存当前频道顺序
	 */
	private void updateChannelOrder() {
		List<String> siteIdList = new ArrayList<String>();
		// Null entries are skipped, so the add tile is never saved. For [A, B, null], the saved
		// order is [A, B].
		for (RssChannelInfo channelInfo : mChannelList) {
			if (channelInfo != null) {
				siteIdList.add(channelInfo.getUuid());
			}
		}
		// The order is saved for the current school and user.
		mCollectionsDao.updateOrder(siteIdList, SaveLoginInfo.getSchoolId(getActivity()), SaveLoginInfo.getUsername(getActivity()));
	}

	@Override
	public boolean onBackPressed() {
		if (mAdapter.isEditMode()) {
			// Unchecking runs onCheckedChanged, which leaves edit mode and saves the order.
			// Returning true consumes the back press.
			mTbtnEdit.setChecked(false);
			return true;
		}
		// Outside edit mode, the host handles back itself.
		return false;
	}
}
