/*
 * Plays a series of episodes through one MyAsyncMediaPlayer while holding only a contiguous range
 * of list pages in memory, and the bound MediaPlayerBinder drives it. resetPlayer reads the last
 * played episode from the SQLite play-list store, derives its page and asks the PlayListLoader for
 * it; onPlayListOk appends or prepends each loaded page and, on the first load, starts that
 * episode. Player callbacks feed back in: progress is cached, completion advances or loads the
 * next page, and stopPlayer writes episode and position back to the store. A phone-state listener
 * and a broadcast receiver pause and resume playback, and play shows a notification that pause and
 * stop remove.
 */
package com.elnoren.video.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;

import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.database.SqlitePlayListDao;
import com.elnoren.video.document.AudioActionModule;
import com.elnoren.video.document.VideoSeriesInfo;
import com.gartetor.util.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 处理多媒体播放的服务
 */
public class MediaPlayerService extends Service implements MyAsyncMediaPlayer.PlayerListener,
        PlayListLoader.LoadPlayListListener {

    public static final String Action = MediaPlayerService.class.getName();

    /**
     * Page size used both to split the series into pages and to map episodes to list indices;
     * episode 50 is on page 1, episode 51 on page 2.
     */
    public static final int NUM_PER_PAGE = 50;

    public static final int TYPE_LOCAL = 0;// 本地
    public static final int TYPE_ONLINE = 1;// 在线
    public static final int TYPE_EXTERNAL = 2;// 外部

    private MediaPlayerBinder mBinder;
    private Context context;
    private SqlitePlayListDao playListDao;

    private MyAsyncMediaPlayer mediaPlayer;

    private List<SSVideoPlayListBean> mPlayList;
    private PlayerActionListener mPlayerActionListener;
    private PlayListChangedListener mPlayListChangedListener;
    private PlayListLoader mPlayListLoader;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private NotificationProvider mNotificationProvider;
    private MobileStateListener mMobileStateListener;

    private int mediaTotalLength;// 当前媒体文件总长度
    private int mCurrentProgress;// 当前播放进度
    /**
     * mCurrentItem indexes mPlayList, whose first entry is the first episode of page mMinPage,
     * while mCurrentEpisode counts from 1 across the whole series; itemIndex2Episode and
     * episode2ItemIndex convert between them.
     */
    private int mCurrentItem;// 当前播放序号
    private int mCurrentEpisode;// 当前播放集
    private int mCurrentPage;// 当前播放页
    private String mSeriesId;// 当前播放系列Id
    private int mTotalpages;// 播放列表总页数

    /**
     * Pages mMinPage through mMaxPage are the ones held in mPlayList, in order, with no gaps.
     */
    private int mMinPage;// 已加载的最小页
    private int mMaxPage;// 已加载的最大页

    private int mPlayMode = PLAY_MODE_IN_TURN;

    private SSVideoPlayListBean currentPlay;// 当前SSVideo

    /** 手动暂停/播放 **/
    private boolean manualPaused = false;

    private static final int PLAY_MODE_ALL_LOOP = 1;// 全部循环
    private static final int PLAY_MODE_SIGLE_LOOP = 2;// 单集循环
    private static final int PLAY_MODE_IN_TURN = 3;// 顺序播放
    private static final int PLAY_MODE_SIGLE_ONCE = 4;// 单集播放
    private static final int PLAY_MODE_RANDOM = 5;// 随机播放

    /**
     * True while a previous or next page request is pending; onPlayListOk clears it after any
     * result.
     */
    private boolean loadingPlayList = false;
    /**
     * Set when playback reached the end of the loaded list and the next page was requested, so
     * onPlayListOk starts the next episode once that page arrives.
     */
    private boolean playNextEpisode = false;
    /**
     * After resetPlayer the first page result starts playback instead of raising mMaxPage, because
     * resetPlayer already set both bounds to that page.
     */
    private boolean firstLoad = true;
    /**
     * The drawable resource id is used here only as the id passed to notify and cancel.
     */
    private int NOTIFICATION_ID = R.drawable.video_view_play;
    private boolean loadingEpisode = true;
    /**
     * Used by MobileStateListener: false only while a call has paused playback that was running,
     * so the end of the call resumes only in that case.
     */
    private boolean isManualPause = true;
    /** The current item has been opened again after an error and has not been prepared since. **/
    private boolean errorRetried = false;

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first because onBind returns it and the callbacks below call through it.
        mBinder = new MediaPlayerBinder();

        context = this;
        playListDao = SqlitePlayListDao.getInstance(context);

        mPlayList = new ArrayList<>();

        // Player events return to this service through the PlayerListener methods below.
        mediaPlayer = new MyAsyncMediaPlayer(context);
        mediaPlayer.setPlayerListener(this);

        // 获取电话服务
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Service.TELEPHONY_SERVICE);
        // 创建一个监听对象，监听电话状态改变事件
        tm.listen(
                // 监听电话状态
                mMobileStateListener = new MobileStateListener(),
                // 设置监听的状态为电话状态改变
                PhoneStateListener.LISTEN_CALL_STATE);

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // 注册广播接收器，播放或暂停
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioActionModule.PAUSE_ACTION);
        filter.addAction(AudioActionModule.PLAY_ACTION);
        // Unregistered again in onDestroy.
        registerReceiver(mediaServiceReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saves the episode and position before the listeners and context are dropped.
        stopPlayer();
        if (mPlayListLoader != null) {
            // Detached so a page load finishing after destruction does not call into this service.
            mPlayListLoader.setLoadPlayListListener(null);
        }
        ((TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE)).listen(mMobileStateListener,
                PhoneStateListener.LISTEN_NONE);
        context = null;
        unregisterReceiver(mediaServiceReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    // 实现service提供给activity的接口类
    public class MediaPlayerBinder extends IMediaPlayerControler.Stub {

        /** 恢复播放器到初始状态 **/
        public void resetPlayer() {
            mCurrentEpisode = 1;
            mCurrentItem = 0;
            mCurrentProgress = 0;

            mCurrentEpisode = getLastPlayedEpisode(mSeriesId);
            // Ceiling division of the episode by the page size: episode 50 gives page 1, episode
            // 51 gives 50/50 + 1 = page 2.
            mCurrentPage = mCurrentEpisode / NUM_PER_PAGE + (mCurrentEpisode % NUM_PER_PAGE != 0 ? 1 : 0);
            // Only the page holding the episode is considered loaded; further pages extend this
            // range.
            mMinPage = mMaxPage = mCurrentPage;
            mTotalpages = 1;
            // With mMinPage just set, episode 51 on page 2 maps to 51 - 1 - 50 = item 0.
            mCurrentItem = episode2ItemIndex(mCurrentEpisode);

            // Makes onPlayListOk start mCurrentEpisode when this page arrives.
            firstLoad = true;

            mPlayList.clear();
            // mSeriesId and the loader must be set before this call; the series id is read by
            // getLastPlayedEpisode above.
            mPlayListLoader.loadPlayListAsync(mCurrentPage);
        }

        public void start() {
            start(0);
        }

        public void start(int item) {
            // An item not yet in the loaded list is ignored and nothing is started.
            if (mPlayList != null && mPlayList.size() > item) {
                mCurrentItem = item;
                mCurrentEpisode = itemIndex2Episode(item);
                currentPlay = mPlayList.get(item);
                // Each newly started item gets one error retry again.
                errorRetried = false;
                // The episode's own position from now, also for a stop before it is prepared.
                mCurrentProgress = getCurrentProgress();

                // The local file is used whenever the item has one, the remote URL otherwise.
                playMedia(currentPlay);
                if (mPlayerActionListener != null) {
                    mPlayerActionListener.onStarted(item);
                }
            }
        }

        public void startEpisode(int episode) {
            // With pages from 1 loaded, episode 3 is item 2; from page 2, episode 53 is also item
            // 2.
            int item = episode2ItemIndex(episode);
            start(item);
        }

        public void play() {
            // Lets onBufferingUpdate resume playback on its own again.
            manualPaused = false;
            mediaPlayer.play();
            if (mPlayerActionListener != null) {
                mPlayerActionListener.onPlayed();
            }
            showNotification();
        }

        public void pause() {
            mediaPlayer.pause();
            if (mPlayerActionListener != null) {
                mPlayerActionListener.onPaused();
            }
            // Stops onBufferingUpdate from resuming playback the user paused.
            manualPaused = true;
            cancelNotification();
        }

        public void stop() {
            stopPlayer();
            if (mPlayerActionListener != null) {
                mPlayerActionListener.onStoped();
            }
        }

        public void setSeeking() {
            mediaPlayer.setSeeking(true);
        }

        public void seekTo(int mesc) {
            mediaPlayer.seekTo(mesc);
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        public boolean isPaused() {
            return mediaPlayer.isPaused();
        }

        public int getMediaTotalLength() {
            return mediaTotalLength;
        }

        public void setSurfaceHolder(SurfaceHolder holder) {
            mediaPlayer.setSurfaceHolder(holder);
        }

        public void setPlayList(List<SSVideoPlayListBean> playList) {
            // Replaces the list reference; later pages are added to whatever list is set here.
            mPlayList = playList;
        }

        public List<SSVideoPlayListBean> getPlayList() {
            return mPlayList;
        }

        public SSVideoPlayListBean getCurrentPlay() {
            return currentPlay;
        }

        @Override
        public String getSeriesId() {
            return mSeriesId;
        }

        public void setSeriesId(String seriesId) {
            mSeriesId = seriesId;
        }

        public int getCurrentItem() {
            return mCurrentItem;
        }

        public void setCurrentItem(int item) {
            mCurrentItem = item;
        }

        /** 获取当前在系列中播放位置，从1开始 **/
        public int getCurrentEpisode() {
            return mCurrentEpisode;
        }

        /** 获取知识点对应播放位置title中的集数 **/
        public int getTitleEpisode(int pos) {
            int item = episode2ItemIndex(pos);
            if (mPlayList != null && item >= 0 && item < mPlayList.size()) {
                // pos is the series-wide episode, 1-based. An item name that is not a decimal
                // number gives 0, as no item does.
                SSVideoPlayListBean playBean = mPlayList.get(item);
                try {
                    return Integer.parseInt(playBean.getStrVideoName());
                } catch (NumberFormatException e) {
                    return 0;
                }
            } else
                return 0;
        }

        public boolean isLoadingEpisode() {
            return loadingEpisode;
        }

        public void setCurrentEpisode(int episode) {
            mCurrentEpisode = episode;
        }

        public PlayListLoader getPlayListLoader() {
            return mPlayListLoader;
        }

        public void setPlayListLoader(PlayListLoader playListLoader) {
            mPlayListLoader = playListLoader;
            // Makes this service receive the loader's results in onPlayListOk.
            mPlayListLoader.setLoadPlayListListener(MediaPlayerService.this);
        }

        public void loadPlayList(int page) {
            mPlayListLoader.loadPlayListAsync(page);
        }

        public void loadPlayListPrePage() {
            loadingPlayList = true;
            // This method does not check hasPrePage; the page requested is mMinPage - 1, which
            // onPlayListOk prepends.
            mPlayListLoader.loadPlayListAsync(mMinPage - 1);
        }

        public void loadPlayListNextPage() {
            loadingPlayList = true;
            // onPlayListOk appends this page because its number is at least mMaxPage.
            mPlayListLoader.loadPlayListAsync(mMaxPage + 1);
        }

        public int getPlayListTotalPages() {
            return mTotalpages;
        }

        public boolean hasNextPage() {
            // mTotalpages comes from the most recent page result.
            return mTotalpages > mMaxPage;
        }

        public boolean hasPrePage() {
            return mMinPage > 1;
        }

        /** 是否正在加载列表 **/
        public boolean isLoadingPlayList() {
            return loadingPlayList;
        }

        public PlayerActionListener getPlayerActionListener() {
            return mPlayerActionListener;
        }

        public void setPlayerActionListener(PlayerActionListener listener) {
            mPlayerActionListener = listener;
        }

        public void setPlayListChangedListener(PlayListChangedListener listener) {
            mPlayListChangedListener = listener;
        }

        public void setNotificationProvider(NotificationProvider notificationProvider) {
            mNotificationProvider = notificationProvider;
        }

        public void showNotification() {
            MediaPlayerService.this.showNotification();
        }

    }

    /**
     * 播放媒体文件
     * 
     * @param playBean 播放媒体信息，内含文件位置
     */
    private void playMedia(SSVideoPlayListBean playBean) {
        String path = getMediaPath(playBean);
        mediaPlayer.start(context, path, true, AudioManager.STREAM_MUSIC);
    }

    /** 获取媒体文件地址，优先本地 **/
    private String getMediaPath(SSVideoPlayListBean playBean) {
        return playBean.getStrVideoLocalPath() != null ? playBean.getStrVideoLocalPath() : playBean.getStrVideoRemoteUrl();
    }

    private void stopPlayer() {
        if (mediaPlayer != null)
            mediaPlayer.stop();
        if (playListDao != null)
            playListDao.updataCurrentPlay(mSeriesId, mCurrentEpisode, mCurrentProgress, 0);
        
        cancelNotification();
    }

    /**
     * 获取当前视频的播放进度
     */
    private int getCurrentProgress() {
        int pos = 0;
        // Returns the saved position only when the stored record points at the current episode: a
        // record at episode 3, 120000 ms gives 120000 for episode 3 and 0 for episode 4.
        if (currentPlay != null) {
            SSVideoPlayListBean playBean = null;
            if (playListDao != null) {
                try {
                    playBean = playListDao.fetchBySeriesId(currentPlay.getStrSeriesId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                
                // 如果数据库不存在播放记录，则插入新的播放记录
                if (playBean == null) {
                    playListDao.insert(currentPlay);
                } else if (playBean.getnCurrentPlay() == mCurrentEpisode) {
                    pos = playBean.getnCurrentPlayTime();
                }
            }
        }
        return pos;
    }

    private int getLastPlayedEpisode(String seriesId) {
        SSVideoPlayListBean playBean = null;
        int episode = 1;
        if (playListDao != null) {
            try {
                playBean = playListDao.fetchBySeriesId(seriesId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (playBean != null) {
                episode = playBean.getnCurrentPlay();
                // A stored episode below 1 is raised to 1.
                if (episode < 1)
                    episode = 1;
            } else if (!mPlayList.isEmpty()) {
                // With no record for the series, the first loaded item is stored and episode 1 is
                // returned.
                playListDao.insert(mPlayList.get(0));
            }
        }
        return episode;
    }

    private int itemIndex2Episode(int item) {
        // With mMinPage 3, item 0 is episode 2 * 50 + 0 + 1 = 101.
        return (mMinPage - 1) * NUM_PER_PAGE + item + 1;
    }
    
    /**
     *  根据播放集数获得在列表中的位置
     *  注意：该方法只适用于按顺序连续播放的场景
     */
    private int episode2ItemIndex(int episode) {
        // Inverse of itemIndex2Episode; the result is negative for episodes before the loaded
        // range.
        return (episode - 1 - ((mMinPage - 1) * NUM_PER_PAGE));
    }

    private boolean addNextData(List<SSVideoPlayListBean> sublist) {
        boolean bo = false;
        if (sublist != null) {
            // Items are copied into mPlayList and the passed list is then emptied; a non-null
            // empty list still returns true.
            mPlayList.addAll(sublist);
            sublist.clear();
            bo = true;
        }

        return bo;
    }

    private boolean addPreviousData(List<SSVideoPlayListBean> sublist) {
        boolean bo = false;
        if (sublist != null) {
            mPlayList.addAll(0, sublist);
            sublist.clear();
            bo = true;
        }
        return bo;
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // A length of 0 means nothing is prepared yet, and it would divide by zero below.
        if (mediaTotalLength != 0) {
            // Buffered percent minus played percent: length 200000 and progress 50000 give 25
            // percent played, so a buffer of 25 yields 0 and pauses for loading, while 27 yields 2
            // and resumes; a negative difference does nothing.
            int precent = percent - (mCurrentProgress * 100 / mediaTotalLength);
            // A fully buffered file is never paused here.
            if (percent < 100 && precent == 0) {
                mediaPlayer.pause();

                if (mPlayerActionListener != null) {
                    mPlayerActionListener.onPaused();
                    mPlayerActionListener.onLoading();
                }
            } else if (precent >= 1) {
                // Resumes only if the pause was not the user's own.
                if (!mediaPlayer.isPlaying() && !manualPaused) {
                    mediaPlayer.play();
                    if (mPlayerActionListener != null) {
                        mPlayerActionListener.onPlayed();
                    }
                }
            }
        }
    }

    @Override
    public void onCompletion() {
        if (mPlayerActionListener != null) {
            mPlayerActionListener.onCompleted();
        }
        setPlayCompeted();
    }

    private void setPlayCompeted() {
        // The next item is already loaded, so it plays at once; otherwise the next page is
        // requested and the advance waits for onPlayListOk, or playback stops when no page is left
        // or a load is pending.
        if (mCurrentItem + 1 < mPlayList.size()) {
            playNextEpisode();
        } else {
            if (!mBinder.isLoadingPlayList() && mBinder.hasNextPage()) {
                playNextEpisode = true;
                mBinder.loadPlayListNextPage();
            } else {
                stopPlayer();
            }
        }
    }

    private void playNextEpisode() {
        mBinder.startEpisode(mCurrentEpisode + 1);

        if (mPlayerActionListener != null) {
            mPlayerActionListener.onNext();
        }
        updateNotification();

        // Clears any deferred advance, since the next episode has now started.
        playNextEpisode = false;
    }

    @Override
    public void onError() {
        // 播放出错，重新播放
        stopPlayer();
        // stopPlayer saves progress and clears the notification before the same item is opened
        // again. It is opened again once: a second error before it is prepared means the source
        // fails for good, so playback stays stopped, as the binder's stop leaves it.
        if (!errorRetried) {
            // Marks this item as retried; only start or a successful prepare clears the mark.
            errorRetried = true;
            playMedia(currentPlay);
        } else if (mPlayerActionListener != null) {
            mPlayerActionListener.onStoped();
        }
    }

    @Override
    public void onPrepared() {
        // A successful prepare allows one retry for a later error.
        errorRetried = false;
        mediaTotalLength = mediaPlayer.getVideoLength();
        L.i("mediaTotalLength = " + mediaTotalLength);
        // Seeks to the saved position when the stored record is for this episode, else to 0.
        int pos = getCurrentProgress();
        mediaPlayer.seekTo(pos);

        if (mPlayerActionListener != null) {
            int width = mediaPlayer.getVideoWidth();
            int height = mediaPlayer.getVideoHeight();

            mPlayerActionListener.onWindowChange(width, height);
            mPlayerActionListener.onMediaSize(mediaTotalLength);

            if (mPlayerActionListener != null) {
                mPlayerActionListener.onPlayed();
            }
        }
    }

    @Override
    public void onPlayProgress(int progress) {
        mCurrentProgress = progress;
        if (mPlayerActionListener != null)
            mPlayerActionListener.onProgress(mCurrentProgress);
    }

    @Override
    public void onPlayListOk(List<SSVideoPlayListBean> playList, VideoSeriesInfo info, int totalPages, int nowPage) {
        L.i("onPlayListOk");
        // Cleared on every page result, whichever page it is.
        loadingEpisode = false;
        if (mPlayerActionListener != null) {
            mPlayerActionListener.onPlayListOk();
        }
        
        mTotalpages = totalPages;
        // The first page after resetPlayer has nowPage equal to mMaxPage; later next pages are
        // above it.
        if (nowPage >= mMaxPage) {
            // 加载数据
            if (addNextData(playList)) {
                if (firstLoad) {
                    firstLoad = false;
                    // mMaxPage already equals this page, so it is not raised.
                    mBinder.startEpisode(mCurrentEpisode);
                } else {
                    // Extends the loaded range by one page at the end.
                    mMaxPage++;
                }
                if (mPlayListChangedListener != null) {
                    mPlayListChangedListener.onLoadNextPage();
                }
            }
            
            // 播放下一集
            if (playNextEpisode) {
                mBinder.startEpisode(mCurrentEpisode + 1);
                if (mPlayerActionListener != null) {
                    mPlayerActionListener.onNext();
                }
                updateNotification();
                playNextEpisode = false;
            }
        } else if (nowPage < mMinPage) {
            if (addPreviousData(playList)) {
                // Prepending a page shifts every index by 50: episode 55 was item 4 with mMinPage
                // 2 and becomes item 54 with mMinPage 1.
                mMinPage--;
                mCurrentItem = episode2ItemIndex(mCurrentEpisode);
                if (mPlayListChangedListener != null) {
                    mPlayListChangedListener.onLoadPreviousPage();
                }
            }
        }
        // Cleared even when nowPage falls in neither branch.
        loadingPlayList = false;
    }

    /** 手机状态监听，在电话打进时暂停，并复原 **/
    class MobileStateListener extends PhoneStateListener {
        /*
         * 继承电话监听，需要监听是否拨号，是否打电话时
         * @see android.telephony.PhoneStateListener#onCallStateChanged(int, java.lang.String)
         */
        @Override
        public void onCallStateChanged(int state, String arg1) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Resumes at the end of a call only if the call caused the pause.
                    if (null != mBinder && mBinder.isPaused()) {
                        if (!isManualPause)
                            mBinder.play();
                    }
                    isManualPause = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Ringing or an active call pauses running playback and records that the call
                    // did it.
                    if (null != mBinder && mBinder.isPlaying()) {
                        mBinder.pause();
                        isManualPause = false;
                    } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                        // A call arriving while nothing plays must not start playback when it
                        // ends.
                        isManualPause = true;
                    }
                    break;
            }
        }
    }

    public interface PlayerActionListener {
        public void onStarted(int position);

        public void onPlayed();

        public void onPaused();

        public void onStoped();

        public void onProgress(int time);

        public void onCompleted();

        public void onMediaSize(int size);

        public void onWindowChange(int width, int height);

        public void onPlayListOk();

        public void onLoading();

        public void onNext();

        public void onPrevious();
    }

    public interface PlayListChangedListener {

        public void onPlayListDataChanged();

        public void onLoadPreviousPage();

        public void onLoadNextPage();
    }

    public interface NotificationProvider {
        public Notification createNotification(Context context);
    }

    /**
     * 播放播放/暂停的操作广播
     */
    private BroadcastReceiver mediaServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioActionModule.PAUSE_ACTION)) {///暂停
                // Checks state first so a pause broadcast does nothing when not playing, and play
                // likewise below.
                if (mBinder.isPlaying()) {
                    mBinder.pause();
                }
            } else if (action.equals(AudioActionModule.PLAY_ACTION)) { ///播放
                if (mBinder.isPaused()) {
                    mBinder.play();
                }
            }
        }

    };

    public void showNotification() {
        // Without a provider, or after onDestroy cleared the context, nothing is shown.
        if (mNotificationProvider != null && context != null) {
            mNotification = mNotificationProvider.createNotification(context);
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
    }

    public void updateNotification() {
        // Refreshes only a notification that is currently shown, by cancelling it and building a
        // new one.
        if (mNotification != null) {
            cancelNotification();
            showNotification();
        }
    }

    public void cancelNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
        // A null mNotification marks that none is shown, which updateNotification checks.
        mNotification = null;
    }
}
