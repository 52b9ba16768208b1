/*
 * Lists the locally stored course videos of one module, either those still downloading or those
 * already finished, under one header per series, and drives each row through a bound
 * FileDownloadService. onStart starts and binds the service, and onServiceConnected calls
 * setViews, which rebuilds the list from the local video DAO. Each row is an
 * OpenCourseDownloadView that serves both as the row's view holder and as the service's download
 * listener, so service callbacks update the row and the database together. The groups map, the
 * listener list, mBinder and isInEditMode are shared by the rebuild, the click handlers and the
 * callbacks. Pausing, completing or failing a download promotes one waiting row through
 * startAWaitingVideo.
 */
package com.gartetor.fragment.opencourse;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.video.database.SSVideoLocalVideoBean;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.database.SqliteDownloadDataDao;
import com.elnoren.video.database.SqliteLocalVideoDao;
import com.elnoren.video.database.SqliteVideoSeriesDao;
import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.download.FileDownloadListener;
import com.elnoren.video.download.FileDownloadService;
import com.elnoren.video.download.FileDownloadView;
import com.elnoren.video.player.SsvideoPlayerActivity;
import com.superlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenCourseDownloadDetailFragment extends Fragment implements ServiceConnection{

	public static final int DOWNLOADED = 0;
	public static final int DOWNLOADING = 1;
	/**
	 * Argument key holding DOWNLOADED or DOWNLOADING, which picks the query setViews runs; the key
	 * text is used as it stands.
	 */
	private static final String KEY_DOWNLOAD_STATE = "downloadSatae";
	/**
	 * Package-visible so OpenCourseDownloadFragment stores the module under the same key.
	 */
	static final String KEY_MODULE = "module";


	private SqliteVideoSeriesDao videoSeriesDao;
	private SqliteLocalVideoDao localVideoDao;
	private SqliteDownloadDataDao downloadDataDao;
	private LayoutInflater inflater;
	private FragmentActivity context;
	private LinearLayout downloadContainer;
	/**
	 * Series id to its header holder; rebuilt by setViews and used by deleteDownload and
	 * startAWaitingVideo to find rows.
	 */
	private Map<String,GroupHolder> groups;
	private OnDataChangedListener onDataChangedListener;
	private boolean isInEditMode = false;
	/**
	 * Every row view built by addChild, kept so that each can be unregistered from the binder
	 * before a rebuild or on stop.
	 */
	private List<FileDownloadListener> fileDownloadListeners = new ArrayList<>();
	/**
	 * Null until onServiceConnected, so most service calls are guarded.
	 */
	private FileDownloadService.FileDownloadBinder mBinder;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Kept because addGroup and addChild inflate rows long after this call.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.opencourse_download_detail, container, false);
		downloadContainer = (LinearLayout) view.findViewById(R.id.downloadContainer);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The DAOs and the map are created here, so setViews can only run after this; it is first
		// reached through onServiceConnected, after onStart.
		context = getActivity();
		groups = new HashMap<>();
		localVideoDao = SqliteLocalVideoDao.getInstance(context);
		downloadDataDao = SqliteDownloadDataDao.getInstance(context);
		videoSeriesDao = SqliteVideoSeriesDao.getInstance(context);
	}

	public void setViews(){
		downloadContainer.removeAllViews();
		// Old rows are unregistered before the lists are cleared, so the service stops calling
		// back into views that are about to be dropped.
		if(mBinder != null){
			for (FileDownloadListener fileDownloadListener : fileDownloadListeners) {
				mBinder.removeDownloadListener(((OpenCourseDownloadView) fileDownloadListener).getVideoId(), fileDownloadListener);
			}
		}
		fileDownloadListeners.clear();
		groups.clear();
		LinkedList<SSVideoLocalVideoBean> downloading = null;
		if(getDownloadStatus() == DOWNLOADING){
			downloading = localVideoDao.getDownloading(getModule());
		}else if(getDownloadStatus() == DOWNLOADED){
			downloading = localVideoDao.getDownloaded(getModule());
		}
		String seriesId = null;
		// A new header is made only when the series id differs from the previous row's, so a
		// series whose rows are not adjacent gets a second header and the map keeps only the later
		// one.
		for (SSVideoLocalVideoBean localVideo : downloading) {
			if(seriesId == null || !seriesId.equals(localVideo.getSeriesId())){
				seriesId = localVideo.getSeriesId();
				VideoSeriesInfo videoSeries = videoSeriesDao.get(seriesId);
				GroupHolder holder = addGroup(videoSeries.getTitle(), seriesId);
				groups.put(seriesId, holder);
			}
			GroupHolder holder = groups.get(seriesId);
			OpenCourseDownloadView downloadView = addChild(localVideo,holder.chaildContainer);
			holder.childs.add(downloadView);
		}

	}

	private int getModule(){
		return getArguments().getInt(KEY_MODULE);
	}

	private GroupHolder  addGroup (String groupTitle, String seriesId){
		LinearLayout group = (LinearLayout)inflater.inflate(R.layout.opencourse_download_detail_group,
				downloadContainer, false);
		TextView tvGroupTitle = (TextView) group.findViewById(R.id.tvGroupTitle);
		tvGroupTitle.setText(groupTitle);
		GroupHolder holder = new GroupHolder();
		holder.group = group;
		// The header layout itself holds the child rows.
		holder.chaildContainer = group;
		holder.tvTitle = tvGroupTitle;
		holder.seriesId = seriesId;
		downloadContainer.addView(group);
		return holder;
	}

	private OpenCourseDownloadView addChild(final SSVideoLocalVideoBean localVideo , ViewGroup childContainer){
		View child = inflater.inflate(R.layout.opencourse_download_detail_child, childContainer, false);
		// The new row is registered as a listener here, before any progress is shown.
		final OpenCourseDownloadView downloadView = new OpenCourseDownloadView(localVideo.getSeriesId(),localVideo.getVideoId());
		fileDownloadListeners.add(downloadView);
		downloadView.tvTitle = (TextView) child.findViewById(R.id.tvItemTitle);
		downloadView.pbDownloadSize = (ProgressBar) child.findViewById(R.id.pbDownload);
		downloadView.tvDownloadSize = (TextView) child.findViewById(R.id.tvItemState);
		downloadView.ivDownloadStatus = (ImageView) child.findViewById(R.id.ivDownloadState);
		downloadView.itemView = child;
		downloadView.tvTitle.setText(localVideo.getVideoName());
		downloadView.setDownloadStatus(localVideo.getDownloadStatus());
		// Rows with a negative status get only a title and click handlers. For other rows the bar
		// starts at the bytes already saved: 3 MB of a 12 MB file shows a quarter-filled bar.
		if(localVideo.getDownloadStatus() > -1){
			int existLength  = downloadDataDao.getExistLength(localVideo.getVideoId());
			int totalLength = localVideo.getFileLength();
			downloadView.onProgress(localVideo.getVideoId(), existLength, totalLength);
			if(downloadView.getDownloadStatus() == 1){
				downloadView.ivDownloadStatus.setImageResource(R.drawable.state_download);
				if(mBinder != null){
					// A row still marked as downloading is restarted on every rebuild, so after
					// binding again the service reports to this new view.
					mBinder.start(localVideo, downloadView);
				}
			}else if(downloadView.getDownloadStatus() == 2){
				downloadView.ivDownloadStatus.setImageResource(R.drawable.state_pause);
			}else if(downloadView.getDownloadStatus() == 0){
				downloadView.ivDownloadStatus.setImageResource(R.drawable.state_play);
				// Finished rows hide the progress bar and the size line, and the size line is set
				// to the total length.
				downloadView.tvDownloadSize.setVisibility(View.GONE);
				downloadView.pbDownloadSize.setVisibility(View.GONE);
				downloadView.tvDownloadSize.setText(FileDownloadView.bytesFormat(totalLength));
			}
			// Edit mode replaces any status icon with the delete icon.
			if(isInEditMode){
				downloadView.ivDownloadStatus.setImageResource(R.drawable.btn_delete_4opencourse);
			}
		}
		// A tap on the row does nothing in edit mode; only the icon deletes.
		child.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isInEditMode ){
					pauseOrRestoreDownload(localVideo,downloadView);
				}

			}
		});
		downloadView.ivDownloadStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isInEditMode ){
					deleteDownload(localVideo,downloadView);
				}
				else {
					pauseOrRestoreDownload(localVideo,downloadView);
				}
			}
		});
		childContainer.addView(child);
		return downloadView;
	}

    private void deleteDownload(SSVideoLocalVideoBean localVideo,OpenCourseDownloadView downloadView) {
        // Rows with status above 0 are cancelled through the service before the database row goes;
        // a finished row (0) loses its database row and its file at the stored local path.
        if(downloadView.getDownloadStatus() > 0){
            if(mBinder != null){
                mBinder.cancel(localVideo);
                localVideoDao.deleteById(downloadView.getVideoId());
            }
        }else {
            File localFile = new File(localVideo.getLocalPath());
            localVideoDao.deleteById(localVideo.getVideoId());
            localFile.delete();
            }
        // The row leaves its header, and a header left with no rows is removed along with its map
        // entry.
        GroupHolder holder = groups.get(downloadView.getSeriesId());
        holder.chaildContainer.removeView(downloadView.itemView);
        holder.childs.remove(downloadView);
        if(holder.childs.isEmpty()){
            groups.remove(downloadView.getSeriesId());
            downloadContainer.removeView(holder.group);
        }

    }

    private void pauseOrRestoreDownload(SSVideoLocalVideoBean localVideo, OpenCourseDownloadView downloadView) {
		// Status 0 opens the player with this video as its play list and with the series info.
		if(downloadView.getDownloadStatus() == 0){
			String seriesId = localVideo.getSeriesId();
			VideoSeriesInfo videoSeries = videoSeriesDao.get(seriesId);
			SSVideoPlayListBean playListBean = new SSVideoPlayListBean(localVideo);
			Intent intent = new Intent(getActivity(), SsvideoPlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("videoType", 0);
			bundle.putBoolean("canTraceAfter", true);
			bundle.putInt("moduleId", getModule());
			bundle.putString("from", "opencource");
			bundle.putSerializable("SeriesInfo", videoSeries);
			bundle.putSerializable("playListBean", playListBean);
			intent.putExtras(bundle);
			startActivity(intent);
		}else if(downloadView.getDownloadStatus() == 1){
			downloadView.setDownloadStatus(2);
			downloadView.setDownloadProgress();
			downloadView.ivDownloadStatus.setImageResource(R.drawable.state_pause);
			localVideoDao.updateDownloadStatus(downloadView.getVideoId(), 2);
			if(mBinder != null){
				mBinder.pause(localVideo);
			}
			startAWaitingVideo();
		}else if(downloadView.getDownloadStatus() == 2 ){
			downloadView.setDownloadStatus(1);
			downloadView.setDownloadProgress();
			downloadView.ivDownloadStatus.setImageResource(R.drawable.state_download);
			localVideoDao.updateDownloadStatus(downloadView.getVideoId(), 1);
			if(mBinder != null){
				mBinder.start(localVideo, downloadView);
			}
		}else if(downloadView.getDownloadStatus() == 3 ){
		}


	}


	/**
	 * One series header together with the rows under it.
	 */
	class GroupHolder{
		public View group;
		public ViewGroup chaildContainer;
		public String seriesId;
		public TextView tvTitle;
		public Set<OpenCourseDownloadView> childs = new HashSet<>();
	}

	/**
	 * Overrides the base callbacks so that each change is also written to the local video table.
	 */
	class OpenCourseDownloadView extends FileDownloadView{

		public View itemView;

		public OpenCourseDownloadView(String seriesId, String videoId) {
			super(seriesId, videoId);
		}

		/**
		 * Completion stores status 0, tells the listener (the parent page rebuilds both tabs) and
		 * starts one waiting row.
		 */
		@Override
		protected void setDownloadComplete(){
			super.setDownloadComplete();
			localVideoDao.updateDownloadStatus(videoId, 0);
			tvDownloadSize.setText(totalBytes);
			if(onDataChangedListener != null){
				onDataChangedListener.onDataChanged();
			}
			startAWaitingVideo();
		}

		/**
		 * Changes only the icon and the text; the status is left to the base class.
		 */
		@Override
		public void onTaskNumLimit(String videoId) {
			super.onTaskNumLimit(videoId);
			ivDownloadStatus.setImageResource(R.drawable.state_waiting);
			tvDownloadSize.setText(R.string.waiting);
		};

		/**
		 * Saving the length lets later rebuilds compute progress against the real total.
		 */
		@Override
		protected void setDownloadFileLength(){
			super.setDownloadFileLength();
			localVideoDao.updateFileLength(videoId, fileLength);
		}

		@Override
		protected void setDownloadProgress(){
			super.setDownloadProgress();
		}

		/**
		 * A failure is handled as a pause: status 2 is shown and stored, and the service is told
		 * to pause the bean reloaded from the table.
		 */
		@Override
		protected void setException() {
			super.setException();
			setDownloadStatus(2);
			ivDownloadStatus.setImageResource(R.drawable.state_pause);
			localVideoDao.updateDownloadStatus(videoId, 2);
			SSVideoLocalVideoBean localVideo = localVideoDao.get(videoId);
			if(mBinder != null){
				mBinder.pause(localVideo);;
			}
		}

	}

	/**
	 * Returns which tab this page is, not the status of a row.
	 */
	public int getDownloadStatus() {
		return getArguments().getInt(KEY_DOWNLOAD_STATE);
	}

	/**
	 * A fresh fragment has no arguments, so a new Bundle is made and both values are put into it.
	 */
	public static Fragment newInstance(int downloadStatus, int module){
		Fragment detailFragment = new OpenCourseDownloadDetailFragment();
		Bundle argus = detailFragment.getArguments();
		if(argus == null){
			argus = new Bundle();
		}
		argus.putInt(KEY_DOWNLOAD_STATE, downloadStatus);
		argus.putInt(KEY_MODULE, module);
		detailFragment.setArguments(argus);
		return detailFragment;
	}

	public interface OnDataChangedListener {
		void onDataChanged();

	}

	/**
	 * Rebuilds every row so the icons match the mode; this needs the views and the DAOs to exist
	 * already.
	 */
	public void setInEditMode(boolean editMode){
		isInEditMode = editMode;
		setViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding with flags 0 does not create the service, so it is started first and the bind
		// attaches to it.
		Intent service = new Intent(getActivity(), FileDownloadService.class);
		getActivity().startService(service);
		getActivity().bindService(service, this, 0);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Rows are unregistered before unbinding so the service holds no views after this page
		// stops.
		for (FileDownloadListener fileDownloadListener : fileDownloadListeners) {
			OpenCourseDownloadView openCourseDownloadView = (OpenCourseDownloadView) fileDownloadListener;
			mBinder.removeDownloadListener(openCourseDownloadView.getVideoId(), fileDownloadListener);
		}
		getActivity().unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The list is built only now, so rows with status 1 can be started with the service
		// straight away.
		mBinder = (FileDownloadService.FileDownloadBinder) service;
		setViews();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// nothing to do

	}

	// Starts the first waiting download found among all groups.
	private void startAWaitingVideo() {
		// The labelled break stops after one row. Map and set order decide which waiting row is
		// found first, not the order shown on screen.
		out:for (String seriesId : groups.keySet()) {
			GroupHolder holder = groups.get(seriesId);
			for (OpenCourseDownloadView openCourseDownloadView : holder.childs) {
				if(openCourseDownloadView.getDownloadStatus() == 3){
					SSVideoLocalVideoBean localVideo = localVideoDao.get(openCourseDownloadView.getVideoId());
					openCourseDownloadView.setDownloadStatus(1);
					openCourseDownloadView.setDownloadProgress();
					openCourseDownloadView.ivDownloadStatus.setImageResource(R.drawable.state_download);;
					mBinder.start(localVideo, openCourseDownloadView);
					break out;
				}
			}
		}
	}

	public OnDataChangedListener getOnDataChangedListener() {
		return onDataChangedListener;
	}

	public void setOnDataChangedListener(OnDataChangedListener onDataChangedListener) {
		this.onDataChangedListener = onDataChangedListener;
	}
}
