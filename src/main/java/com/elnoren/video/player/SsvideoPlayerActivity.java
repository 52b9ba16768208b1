/*
 * Plays one series through two bound services. The media-player service renders episodes onto this
 * activity's SurfaceView and reports state back through the two listener interfaces, and the
 * download service receives episodes picked in the download grid. Most wiring happens in
 * onServiceConnected, which takes over the shared player, installs the playlist loader and series
 * id, and creates both grid adapters. onClick toggles three menu pages (summary, catalog,
 * download) that share one area.
 */
package com.elnoren.video.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoLocalVideoBean;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.database.SqliteLocalVideoDao;
import com.elnoren.video.database.SqliteVideoSeriesDao;
import com.elnoren.video.document.PageInfo;
import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.download.FileDownloadService;
import com.elnoren.video.util.VideoModuleConfig;
import com.gartetor.WebInterfaces;
import com.gartetor.imagecache.util.PathUtil;

import java.io.File;
import java.util.List;

/**
 * 视频播放界面：一个系列的剧集在MediaPlayerService中播放，菜单有简介、目录（选集）和下载。
 * extras：SeriesInfo，videoType（0 本地，1 在线），from（"subscription"为订阅视频，其余为公开课和微视频），moduleId，
 * videoType为0时playListBean是要播放的本地视频。
 */
public class SsvideoPlayerActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
		MediaPlayerService.PlayerActionListener, MediaPlayerService.PlayListChangedListener {

	private VideoSeriesInfo seriesInfo;
	private int videoType;
	private int moduleId;
	private SSVideoPlayListBean playListBean;
	private PlayListLoader playListLoader;
	/**
	 * Null until the player service connects; most handlers check it before use.
	 */
	private MediaPlayerService.MediaPlayerBinder mBinder;
	private FileDownloadService.FileDownloadBinder mDownloadBinder;
	/**
	 * Kept so a surface created before the service connects can still be handed over in
	 * onServiceConnected.
	 */
	private SurfaceHolder mSurfaceHolder;
	private SqliteLocalVideoDao localVideoDao;

	private ImageButton ibPlayPause;
	private SeekBar sbProcess;
	private TextView tvCurrentTime, tvTotalTime, tvVideoName, tvSummary;
	private View pbWait, llMenu;
	private View[] menuPages;
	private AudioPlayerAdapter catalogAdapter, downloadAdapter;

	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (MediaPlayerService.MediaPlayerBinder) service;
			mBinder.setPlayerActionListener(SsvideoPlayerActivity.this);
			mBinder.setPlayListChangedListener(SsvideoPlayerActivity.this);
			// No notification provider is passed for this screen.
			mBinder.setNotificationProvider(null);
			mBinder.setSurfaceHolder(mSurfaceHolder);
			// 停止正在播放的其它系列（会记下它的播放位置）
			if (mBinder.getSeriesId() != null) {
				mBinder.stop();
			}
			mBinder.setPlayListLoader(playListLoader);
			// 本地视频各自记录播放位置
			mBinder.setSeriesId(videoType == 0 ? playListBean.getStrVideoId() : seriesInfo.getSerid());
			mBinder.resetPlayer();
			// The adapters wrap the service's playlist object, so they can be built only once the
			// binder exists.
			catalogAdapter = initGrid(R.id.gvContent, new AudioPlayerAdapter.BtnClickListener() {
				public boolean btnClick(int position) {
					mBinder.start(position);
					return true;
				}
			});
			downloadAdapter = initGrid(R.id.gvDownloadContent, new AudioPlayerAdapter.BtnClickListener() {
				public boolean btnClick(int position) {
					// Position indexes the service playlist, the same list the grid shows.
					return queueDownload(mBinder.getPlayList().get(position), position);
				}
			});
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private ServiceConnection downloadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDownloadBinder = (FileDownloadService.FileDownloadBinder) service;
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ssvideo_player);
		Bundle extras = getIntent().getExtras();
		// SeriesInfo must be present for every videoType, since the title below and online series
		// ids come from it.
		seriesInfo = (VideoSeriesInfo) extras.getSerializable("SeriesInfo");
		videoType = extras.getInt("videoType");
		moduleId = extras.getInt("moduleId");
		playListBean = (SSVideoPlayListBean) extras.getSerializable("playListBean");
		// The loader is chosen now, but the service receives it only once the connection arrives.
		playListLoader = newPlayListLoader("subscription".equals(extras.getString("from")));
		localVideoDao = SqliteLocalVideoDao.getInstance(this);

		ibPlayPause = (ImageButton) findViewById(R.id.video_ib_play_pause);
		sbProcess = (SeekBar) findViewById(R.id.video_sb_process_play);
		tvCurrentTime = (TextView) findViewById(R.id.video_tv_current_time);
		tvTotalTime = (TextView) findViewById(R.id.video_tv_total_time);
		tvVideoName = (TextView) findViewById(R.id.video_tv_video_name);
		tvSummary = (TextView) findViewById(R.id.tvSummary);
		pbWait = findViewById(R.id.video_pb_wait);
		llMenu = findViewById(R.id.llHandle);
		menuPages = new View[] { findViewById(R.id.llSummary), findViewById(R.id.gvContent), findViewById(R.id.gvDownloadContent) };
		tvVideoName.setText(seriesInfo.getTitle());
		for (int id : new int[] { R.id.video_ib_play_pause, R.id.video_list_btn, R.id.ibtnMenuSummary, R.id.ibtnMenuCatalog, R.id.ibtnMenuDownload }) {
			findViewById(id).setOnClickListener(this);
		}
		sbProcess.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvCurrentTime.setText(int2TimeStr(progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// Tells the service a seek is starting; the actual seek is issued on release with
				// the bar's final position in milliseconds.
				if (mBinder != null) mBinder.setSeeking();
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mBinder != null) mBinder.seekTo(seekBar.getProgress());
			}
		});
		((SurfaceView) findViewById(R.id.video_sv_show_video)).getHolder().addCallback(this);

		// Starting before binding with flags 0 keeps the service alive after unbind; bindService
		// with 0 would not create it on its own.
		Intent player = new Intent(this, MediaPlayerService.class);
		startService(player);
		bindService(player, playerConnection, 0);
		Intent download = new Intent(this, FileDownloadService.class);
		startService(download);
		bindService(download, downloadConnection, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen pauses rather than stops, so the position survives a return.
		if (mBinder != null && mBinder.isPlaying()) {
			mBinder.pause();
		}
	}

	@Override
	protected void onDestroy() {
		if (mBinder != null) {
			// The listeners and surface are detached after stopping, so the still-running service
			// keeps no references to this activity.
			mBinder.stop();
			mBinder.setPlayerActionListener(null);
			mBinder.setPlayListChangedListener(null);
			mBinder.setSurfaceHolder(null);
		}
		unbindService(playerConnection);
		unbindService(downloadConnection);
		super.onDestroy();
	}

	/** 本地视频只播放playListBean；在线视频从接口取系列的剧集 */
	private PlayListLoader newPlayListLoader(boolean subscription) {
		// For a local video the loader ignores URLs and returns a one-page list holding only
		// playListBean.
		if (videoType == 0) {
			return new PlayListLoader() {
				protected String makeUrl(int page) {
					return null;
				}

				protected PageInfo loadPlayList(String url, List<SSVideoPlayListBean> playList) {
					playList.add(playListBean);
					PageInfo pageInfo = new PageInfo();
					pageInfo.setTotalPage(1);
					return pageInfo;
				}
			};
		}
		// Both URLs take the series id as their only format argument, so every page number yields
		// the same URL.
		final String url = subscription ? WebInterfaces.RESOURCE_VIDEO_PLAY_URL : WebInterfaces.OPENCOURSE_DETAIL_URL;
		return new OpenCourseJsonVideoPlayListLoader() {
			protected String makeUrl(int page) {
				return String.format(url, seriesInfo.getSerid());
			}
		};
	}

	private AudioPlayerAdapter initGrid(int gridId, AudioPlayerAdapter.BtnClickListener listener) {
		// Both grids share type 2 and the item layout; they differ only in the click listener.
		AudioPlayerAdapter adapter = new AudioPlayerAdapter(this, mBinder.getPlayList(), R.layout.video_play_list_item);
		adapter.setType(2);
		adapter.setBtnClickListener(listener);
		((GridView) findViewById(gridId)).setAdapter(adapter);
		return adapter;
	}

	/** 把一集加入下载：记入本地视频和系列，交给FileDownloadService */
	private boolean queueDownload(SSVideoPlayListBean item, int position) {
		// A local video, an unconnected download service or an existing local record for this id
		// all show the already-queued toast and return false.
		if (videoType == 0 || mDownloadBinder == null || localVideoDao.get(item.getStrVideoId()) != null) {
			Toast.makeText(this, "已在下载列表中", Toast.LENGTH_SHORT).show();
			return false;
		}
		SSVideoLocalVideoBean localVideo = new SSVideoLocalVideoBean();
		localVideo.setSeriesId(seriesInfo.getSerid());
		localVideo.setVideoId(item.getStrVideoId());
		// The name is position-based: position 0 becomes episode 1.
		localVideo.setVideoName(String.format("第%d集", position + 1));
		localVideo.setRemoteUrl(item.getStrVideoRemoteUrl());
		// The file is stored as video/<videoId>.mp4 under the app home folder.
		localVideo.setLocalPath(new File(PathUtil.homeFolerPath, "video/" + item.getStrVideoId() + ".mp4").getPath());
		localVideo.setDownloadStatus(1);
		localVideo.setModule(moduleId);
		localVideoDao.insert(localVideo);
		// Prefers the series info the loader filled in, falling back to the info from the intent.
		SqliteVideoSeriesDao.getInstance(this).insertOrUpdate(playListLoader.videoSeries != null ? playListLoader.videoSeries : seriesInfo);
		mDownloadBinder.start(localVideo, null);
		sendVideoBroadcast(VideoModuleConfig.ACTION_DOWNLAOD_VIDEO, item.getStrVideoId());
		Toast.makeText(this, "已加入下载列表", Toast.LENGTH_SHORT).show();
		return true;
	}

	private void sendVideoBroadcast(String action, String videoId) {
		// setPackage limits delivery to receivers in this app.
		sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra("module", moduleId).putExtra("videoId", videoId));
	}

	private static String int2TimeStr(int msec) {
		// Minutes are not capped at 60: 3725000 ms gives 62 minutes and 5 seconds, "62:05".
		return String.format("%02d:%02d", msec / 60000, msec / 1000 % 60);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.video_ib_play_pause) {
			if (mBinder != null && mBinder.isPlaying()) {
				mBinder.pause();
			} else if (mBinder != null) {
				mBinder.play();
			}
		} else if (id == R.id.video_list_btn) {
			llMenu.setVisibility(llMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else {
			// Any other registered id is a menu button, mapped to the menuPages order: summary 0,
			// catalog 1, download 2.
			int page = id == R.id.ibtnMenuSummary ? 0 : id == R.id.ibtnMenuCatalog ? 1 : 2;
			for (int i = 0; i < menuPages.length; i++) {
				menuPages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		// If the service is not bound yet, the stored holder is handed over when it connects.
		if (mBinder != null) mBinder.setSurfaceHolder(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		if (mBinder != null) mBinder.setSurfaceHolder(null);
	}

	public void onStarted(int position) {
		catalogAdapter.setCurrentPlay(position);
		catalogAdapter.notifyDataSetChanged();
		// Position is zero-based, so the title shows it plus one.
		tvVideoName.setText(String.format("%s 第%d集", seriesInfo.getTitle(), position + 1));
		// The wait indicator stays up until onPlayed or onMediaSize hides it.
		pbWait.setVisibility(View.VISIBLE);
		sendVideoBroadcast(VideoModuleConfig.ACTION_PLAY_VIDEO, mBinder.getCurrentPlay().getStrVideoId());
	}

	public void onPlayed() {
		ibPlayPause.setImageResource(R.drawable.video_view_pause);
		pbWait.setVisibility(View.GONE);
	}

	public void onPaused() {
		ibPlayPause.setImageResource(R.drawable.video_view_play);
	}

	public void onStoped() {
		onPaused();
		sbProcess.setProgress(0);
	}

	public void onProgress(int time) {
		sbProcess.setProgress(time);
	}

	public void onCompleted() {
	}

	public void onMediaSize(int size) {
		// Size is in milliseconds, the same unit as the progress values and int2TimeStr.
		sbProcess.setMax(size);
		tvTotalTime.setText(int2TimeStr(size));
		pbWait.setVisibility(View.GONE);
	}

	public void onWindowChange(int width, int height) {
	}

	public void onPlayListOk() {
		VideoSeriesInfo info = playListLoader.videoSeries != null ? playListLoader.videoSeries : seriesInfo;
		// Summary lines: title, speaker, institution, a blank line, then the abstract.
		tvSummary.setText(info.getTitle() + "\n主讲：" + info.getKeySpeaker() + "\n" + info.getInstitution() + "\n\n" + info.getAbstracts());
		onPlayListDataChanged();
	}

	public void onLoading() {
		pbWait.setVisibility(View.VISIBLE);
	}

	public void onNext() {
	}

	public void onPrevious() {
	}

	public void onPlayListDataChanged() {
		catalogAdapter.notifyDataSetChanged();
		downloadAdapter.notifyDataSetChanged();
	}

	public void onLoadPreviousPage() {
		onPlayListDataChanged();
	}

	public void onLoadNextPage() {
		onPlayListDataChanged();
	}
}
