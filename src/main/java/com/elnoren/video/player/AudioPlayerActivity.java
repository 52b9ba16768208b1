/*
 * Plays a series of online audio items one after another, listing them in a grid that is filled
 * page by page from a remote JSON listing. onCreate restores the last played episode from the
 * SQLite play list, turns it into a page and an item index, and starts a GetPlayListThread; that
 * thread fetches one page and posts it to AudioPlayerHandler, which merges it into dataList on the
 * main thread and starts playback. MyAsyncMediaPlayer callbacks drive the seek bar, the time text,
 * pauses while buffering, one retry on error and the move to the next episode, which may first
 * load another page. Scrolling to either end of the grid loads the next or previous page, and
 * phone calls pause and resume playback.
 */
package com.elnoren.video.player;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.database.SqlitePlayListDao;
import com.elnoren.video.document.AudioChannelInfo;
import com.elnoren.video.document.PageInfo;
import com.elnoren.video.parser.VideoJsonParser;
import com.gartetor.util.L;
import com.elnoren.video.util.MyGestureListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 音频在线播放界面
 */
public class AudioPlayerActivity extends Activity implements MyAsyncMediaPlayer.PlayerListener,AdapterView.OnItemClickListener , View.OnClickListener , AbsListView.OnScrollListener{
	
	/**
	 * Keeps per series the current episode and play position; read when the activity starts and
	 * when an item begins, written by stopPlayer.
	 */
	private SqlitePlayListDao playListDao = null;
	/**音频集 **/
	private TextView tvTitle;
	private GridView gvContent;
	/**
	 * Items of every loaded page in order, from page minPage to page maxPage; the adapter shares
	 * this list, so each change is followed by notifyDataSetChanged on the main thread.
	 */
	private List<SSVideoPlayListBean> dataList;
	private AudioPlayerAdapter adapter;
	/**视频播放相关视图控件**/
	private ImageButton ibtnStart;//播放器开始/暂停按钮
	private TextView tvTime;//时间栏
	private SeekBar seekBar;//进度条
	
	/**等待播放下一首的界面控件**/
	private ProgressBar pbWait;//播放前的加载指示器
	private RelativeLayout rlWaitNext;
	private RelativeLayout rlWaitPrevious;

	/**音频时间**/
	private String audioCurrentTime;
	private String audioTotalTime;
	
	/**音频播放控制器**/
	private MyAsyncMediaPlayer audioPlayer;
	/**当前的音频播放进度**/
	private int currentAudioProcess;
	/**
	 * Set by playOnlineAudio; the READY_TO_PLAY message starts playback only while this is true.
	 */
	private boolean audioReady = false;
	/**
	 * Once onPrepared has run, setPlayCompeted treats an end of playback as a finished item
	 * instead of a failed start to retry.
	 */
	private boolean isPrepared = false;
	private boolean stoped = false;//用户控制播放停止
	private boolean errorRetried = false;//出错后已重新播放一次，尚未准备好
	private boolean paused = false;//用户控制播放暂停或恢复
	/**
	 * Marks a pause made by the call listener, so that the idle call state resumes only those
	 * pauses and not one the user made.
	 */
	private boolean pausedByCall = false;
	private MobileStateListener mobileStateListener;
	
	/**GridView的第一个条目索引值**/
	private int index;
	/**GridView的第一个条目的top值**/
	private int top;
	
	/**
	 * onScroll starts a page load only while both flags are false, GetPlayListThread reads them to
	 * pick the page, and the handler clears them when the page arrives.
	 */
	private boolean nextLoading = false;
	private boolean previousLoading = false;
	/**
	 * Set when an item ends at the end of the loaded list; DATA_NEXT_OK then starts the next
	 * episode once the new page is merged.
	 */
	private boolean playNextEpisode = false;
	//是否检测到下拉手势
	private boolean isTurnDown = false;
	/**
	 * Created in onCreate on the main thread, so messages posted by GetPlayListThread are handled
	 * on the UI thread.
	 */
	private AudioPlayerHandler handler;
	private GestureDetector gestureDetector;
	/**每页最多显示的条目数量**/
	private int perPageNum = 20;
	/**总的页码**/
	private int pages = 0;
	/**
	 *  当前集数 episode:空缺，插曲。这个意思指的是第几个。
	 *  当前播放的集数，根据数据中的currentPlay的值，最开始为1 当切换条目时更新
	 **/
	private int currentEpisode = 1;
	/**当前播放的条目**/
	private SSVideoPlayListBean currentPlayBean;
	/**当前集数在页面中对应的条目索引，最开始为1**/
	private int currentItem;
	/**数据当前页码**/
	private int currentPage;
	/**当前的最小页码**/
	private int minPage;
	/**当前的最大页码**/
	private int maxPage;
	/**从资源搜索列表传递过来的Video**/
	private AudioChannelInfo audioInfo;
	/**Video音频id号**/
	private String dxid;
	/**
	 * Latest loader; stopPlayer marks it finished so a page that arrives after stopping is not
	 * posted.
	 */
	private GetPlayListThread getPlayListThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_play);
		initView();
		dataList = new ArrayList<SSVideoPlayListBean>();
		handler = new AudioPlayerHandler();
		adapter = new AudioPlayerAdapter(this, dataList);
		// i is a zero-based position in dataList; the episode number is derived from it and
		// minPage before the bean is taken, and the new item starts from position zero.
		adapter.setBtnClickListener(new AudioPlayerAdapter.BtnClickListener() {
			@Override
			public boolean btnClick(int i) {
				resetViews();
				//更新当前集数
				getCurrentEpisode(i);
				currentPlayBean = dataList.get(i);
				String audioPath = currentPlayBean.getStrVideoRemoteUrl();
				
				currentAudioProcess = 0;
				// The running item is stopped before the new path starts.
				audioPlayer.stop();
				play(audioPath);
				
				return true;
			}
		});
		gvContent.setAdapter(adapter);
		
		audioInfo = (AudioChannelInfo) getIntent().getSerializableExtra("audioInfo");
		if(audioInfo != null){
			tvTitle.setText(audioInfo.getName());
			dxid = audioInfo.getDxid();
			Log.i("AudioPlayer", "dxid = " + dxid);
		}
		  
		audioPlayer = new MyAsyncMediaPlayer(this);
        audioPlayer.setPlayerListener(this);
        audioPlayer.setUsesWakeLock(this);
        
        playListDao = SqlitePlayListDao.getInstance(this);
        gvContent.setOnItemClickListener(this);
        gvContent.setOnScrollListener(this);
        ibtnStart.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        
        //重置所有的UI状态
		resetViews();
		//设定当前的集数，需根据视频中的information获取，不能默认为1
        currentEpisode = 1; 
        // Needs dxid, so it follows reading the intent; the episode it restores becomes a page by
        // ceiling division: episode 45 at 20 per page gives 45/20 = 2, plus 1 for the remainder 5,
        // so page 3; episode 40 gives page 2.
        getLastPlayedEpisode();
        //更新当前的页码
        currentPage = currentEpisode/perPageNum + (currentEpisode%perPageNum==0 ? 0:1);
        //First時，更新最小、最大页码均为当前播放的页码
        maxPage = minPage = currentPage;
        //更新当前集数在第currentPage页中的条目索引item
        getCurrentItem();
		// Loads just page currentPage, so minPage, maxPage and currentPage are equal at this
		// point.
		getPlayList(false);
		
		Log.i("AudioPlayer", "currentEpisode : " + currentEpisode + " , currentPage = " + currentPage + ", currentItem :" + currentItem);
		setGestureDetector();
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mobileStateListener = new MobileStateListener();
		// Registered for call-state changes; onDestroy removes it again.
		telephonyManager.listen(mobileStateListener,PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * 手势监听
	 */
	private void setGestureDetector() {
		// The listener's pull-down callback sets isTurnDown, and onScroll loads the previous page
		// only when it is set, so merely scrolling to the top loads nothing.
		gestureDetector = new GestureDetector(this,new MyGestureListener(this) {
			@Override
			public void onTurnDown() {
				isTurnDown = true;
			}
		});
		
		//监听滑动事件
		gvContent.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning false lets the grid still scroll and handle its own touches after the
				// gesture detector has seen the event.
				return false;
			}
		});
	}
    /**
     * 初始化控件
     */
	private void initView() {
    	tvTitle = (TextView) findViewById(R.id.tvTitle);
		gvContent = (GridView) findViewById(R.id.gvContent);
		//去除gridview单击时的黄色背景
		gvContent.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		ibtnStart = (ImageButton) findViewById(R.id.ibtn_play);
		tvTime = (TextView) findViewById(R.id.tv_current_time);
		seekBar = (SeekBar) findViewById(R.id.seekbar_play);
		pbWait   = (ProgressBar) findViewById(R.id.audio_pb_wait);
		rlWaitNext = (RelativeLayout) findViewById(R.id.rlWaitNext);
		rlWaitPrevious = (RelativeLayout) findViewById(R.id.rlWaitPrevious);
	}
	
	/**
	 * @tips 更新当前集数使用：点击事件传递过来的连续条目数，从0开始。
	 */
	private void getCurrentEpisode(int i) {
		// i indexes dataList, whose first item is the first item of page minPage: with minPage 3
		// and i 4 the episode is 2*20 + 5 = 45. With minPage 1 both formulas give i+1.
		if (minPage == 1) {
			currentEpisode = i + 1;
		} else if (minPage > 1) {
			currentEpisode = (minPage-1) * perPageNum + (i+1);
		}
	}
	/**
	 * 更新当前集数在第currentPage页中的条目索引trueItem
	 */
	private void getCurrentItem() {
		// Inverse of getCurrentEpisode, giving a one-based position in dataList: episode 45 with
		// minPage 3 gives 45 - 40 = item 5, which is dataList index 4.
		if (minPage == 1) {
			currentItem = currentEpisode;
		} else if (minPage > 1) {
			currentItem = currentEpisode - (minPage-1) * perPageNum;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the grid also reach the gesture detector.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	private void getPlayList(boolean more) {
		getPlayListThread = new GetPlayListThread(more);
		getPlayListThread.start();
	}

	private void play(String playPath){
    	// A missing path is handled like a finished item, so setPlayCompeted retries or moves on.
    	if (playPath == null) {
    		setPlayCompeted();
    	} else {
    		L.i("path = " + playPath);
    		audioPlayer.start(this, playPath, true,AudioManager.STREAM_MUSIC);
    	}
    }
	
    class GetPlayListThread extends Thread {
    	private boolean more = false;
    	private boolean finished = false;

		public GetPlayListThread(boolean more) {
			super();
			this.more = more;
		}

		@Override
		public void run() {
			// A fresh load clears the list first; DATA_RESET is queued before PLAY_LIST_OK on the
			// same handler, so the clear happens before the merge.
			if (!more) {
				handler.obtainMessage(AudioPlayerHandler.DATA_RESET).sendToTarget();
			}
			List<SSVideoPlayListBean> tempList = new ArrayList<SSVideoPlayListBean>();
			// A next-page load uses maxPage and a previous-page load uses minPage, both already
			// changed by the caller; otherwise the page set in onCreate is fetched.
			if (nextLoading) {
				currentPage = maxPage;
			} else if (previousLoading) {
				currentPage = minPage;
			}
 			// Network fetch and parse run on this background thread; the total page count is kept
 			// only when the parser reports one above zero.
 			PageInfo pageInfo = VideoJsonParser.getAudioItemInfo2(String.format(AUDIO_PAGE_INFO_URL, dxid ,currentPage), tempList);
 			if (pageInfo.getTotalPage()>0) {
 				pages = pageInfo.getTotalPage();
 			}
 			// After stopPlayer has set finished, the fetched page is dropped instead of being
 			// posted.
 			if (!finished) {
 				if (more) {
					if (previousLoading) {
						handler.obtainMessage(AudioPlayerHandler.DATA_PREVIOUS_OK,tempList).sendToTarget();
					} else if (nextLoading) {
						handler.obtainMessage(AudioPlayerHandler.DATA_NEXT_OK,tempList).sendToTarget();
					}
				} else {
					handler.obtainMessage(AudioPlayerHandler.PLAY_LIST_OK,tempList).sendToTarget();
				}
			}
		}

		public boolean isFinished() {
			return finished;
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}
		
    }

    /**
     * 播放在线音频
     */
    private void playOnlineAudio() {
    	// With no items loaded nothing is selected or played.
    	if (!dataList.isEmpty()) {
    		adapter.setCurrentPlay(currentItem);
    		adapter.notifyDataSetChanged();
    		
    		// currentItem is one-based, hence the minus one.
    		currentPlayBean = dataList.get(currentItem-1);
    		
    		audioReady = true;
    		//获取播放进度，并放入到播放进度
    		currentAudioProcess = add2PlayList();
    		Log.v("AudioPlayer", "获取currentAudioProcess = " + currentAudioProcess);
    		setPlayTimeText(currentAudioProcess);
    		// Playback itself starts from the READY_TO_PLAY message.
    		handler.obtainMessage(AudioPlayerHandler.READY_TO_PLAY).sendToTarget();
    	}
    }
    
    /**
     * Looks up the series by dxid; a saved episode below 1 becomes 1, and a database exception
     * leaves the bean null, which is handled as a first play.
     */
    private void getLastPlayedEpisode() {    
        SSVideoPlayListBean playListBean = null;
		if (playListDao != null) {
			try {
				playListBean = playListDao.fetchBySeriesId(dxid);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (playListBean != null) {
				//更新当前集数和当前页码
				currentEpisode = playListBean.getnCurrentPlay();
				if (currentEpisode < 1) {
					currentEpisode = 1;
				}
			} else {//第一次播放
				if (!dataList.isEmpty()) {
					//将数据库中将这部video加进来
					playListDao.insert(dataList.get(0));
				}
			}
		}
	}

	/**
	 * 初始化播放进度默认为0，并同时更新播放进度
	 * @return
	 */
	private int add2PlayList() {
		// Returns 0 when there is no current item or when its series is not stored yet (it is
		// inserted then); otherwise returns the stored play time, later used as the seek position.
		int process = 0;
		if (currentPlayBean != null) {
			currentAudioProcess = 0;
			SSVideoPlayListBean playListBean = null;
			if (playListDao != null) {
				try {
					playListBean = playListDao.fetchBySeriesId(currentPlayBean.getStrSeriesId());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (playListBean == null) {
					//将播放列表中的这一条插入数据库
					playListDao.insert(currentPlayBean);
				} else {
					currentAudioProcess = playListBean.getnCurrentPlayTime();
				}
			}
			process = currentAudioProcess;
		}
		return process;
	}

	@Override
	public void onBufferingUpdate(int percent) {
		// Compares the buffered percent with the played percent of the seek bar: with max 200000
		// and progress 50000, 25 percent is played, so a buffered 25 gives 0 and pauses with the
		// spinner shown, 27 or more resumes unless the user paused, and exactly 26 changes
		// nothing. Before onPrepared sets the max, a max of 0 skips the check.
		int max = seekBar.getMax();
		int cur = seekBar.getProgress();
		if (max != 0) {
			int updatePercent = percent - (cur * 100)/max;
			if ((percent < 100) && (updatePercent == 0)) {
				if (audioPlayer.isPlaying()) {
					ibtnStart.setBackgroundResource(R.drawable.video_view_play);
					audioPlayer.pause();
				}
				pbWait.setVisibility(View.VISIBLE);
			} else if (updatePercent > 1){
				 if (!audioPlayer.isPlaying() && !paused) {
					 ibtnStart.setBackgroundResource(R.drawable.video_view_pause);
					 audioPlayer.play();
				 }
				 pbWait.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCompletion() {
		setPlayCompeted();
	}

	@Override
	public void onError() {
		if (!stoped && !errorRetried) {
			// After the user stops, errors do not restart playback. An item is restarted once: a
			// second error before it is prepared means the source fails for good.
			errorRetried = true;
			String videoPath = currentPlayBean.getStrVideoRemoteUrl();
			audioPlayer.stop();
    		pbWait.setVisibility(View.VISIBLE);
			play(videoPath);
		}
	}

	@Override
	public void onPrepared() {
		// errorRetried is cleared so a later error on this item may retry once more.
		isPrepared = true;
		errorRetried = false;
		//获取音频总长度
		final int  videoLength = audioPlayer.getVideoLength();
		seekBar.setMax(videoLength);
		//转化音频总时间
		String temp = int2TimeStr(videoLength);
		if (temp != null) {
			audioTotalTime = temp;
			setPlayTimeText(currentAudioProcess);
		}
		pbWait.setVisibility(View.GONE);
		ibtnStart.setBackgroundResource(R.drawable.audio_pause);
		ibtnStart.setEnabled(true);
		seekBar.setEnabled(true);
			
		// Starts at the position restored by add2PlayList or kept from the seek bar.
		seekBar.setProgress(currentAudioProcess);
		audioPlayer.seekTo(currentAudioProcess);
	}

	@Override
	public void onPlayProgress(int progress) {
		// While the user drags the thumb, player progress does not overwrite it; setSeeking(true)
		// is set when the drag starts.
		if (!audioPlayer.isSeeking()) {
			seekBar.setProgress(progress);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the call listener so call events stop reaching this activity after it is
		// destroyed.
		if (mobileStateListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mobileStateListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
	}
	
	@Override
	public void onBackPressed() {
		// Back stops playback, saves the position and finishes through stopPlayer instead of the
		// default handling.
		stopPlayer();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Audio left paused by the user or by a call resumes when the activity returns to the
		// front.
		if (!audioPlayer.isPlaying() && paused) {
			ibtnStart.setBackgroundResource(R.drawable.audio_pause);
			audioPlayer.play();
			paused = false;
		}
	}

	private void stopPlayer() {
		// Order matters: stop the player, block pending page results, set stoped so error and
		// completion callbacks do not restart playback, save episode and position under dxid, then
		// finish.
		audioPlayer.stop();
		if (getPlayListThread != null) {
			getPlayListThread.setFinished(true);
		}
		stoped = true;
		playListDao.updataCurrentPlay(dxid, currentEpisode, currentAudioProcess, 0);
		finish();
	}
	
	/**
	 * Puts the controls back to their loading state; onPrepared enables them again.
	 */
	private void resetViews() {
		currentAudioProcess = 0;
		errorRetried = false;
		audioTotalTime = "00:00";
		tvTime.setText("00:00/00:00");
		seekBar.setProgress(0);
		seekBar.setEnabled(false);
		
		ibtnStart.setBackgroundResource(R.drawable.audio_start);
		ibtnStart.setEnabled(false);
		pbWait.setVisibility(View.VISIBLE);
	}
	/**
	 * Milliseconds to mm:ss; minutes are not wrapped into hours, so 3725000 gives "62:05".
	 */
	private String int2TimeStr(int intLen) {
		int minute = intLen / 60000;
		int second = (intLen %60000)/1000;
		return String.format("%02d:%02d", minute,second);
	}
	private void setPlayTimeText(int progress) {
		audioCurrentTime = int2TimeStr(progress);
		if (audioCurrentTime != null && audioTotalTime != null 
				&& !audioTotalTime.equals("00:00")) {
			String time = audioCurrentTime + "/" + audioTotalTime;
			tvTime.setText(time);
		}
	}
	
	/**
	 * If the item never got prepared and the user did not stop, the same path is tried again;
	 * otherwise the next episode is chosen.
	 */
	private void setPlayCompeted() {
		//重置所有的UI状态
		resetViews();
		if (!isPrepared && !stoped) {
			String videoPath = currentPlayBean.getStrVideoRemoteUrl();
			play(videoPath);
		} else {
			//更新当前条目的值
			getCurrentItem();
			// pages is the total from the last parse. While pages remain beyond maxPage, an item
			// near the end of the list waits for the next page: with 20 items loaded and
			// currentItem 19, 19+1 >= 20, so page maxPage+1 is fetched and DATA_NEXT_OK plays on.
			if (pages > maxPage) {//需要加载下一页面
			    if (currentItem+1 >= dataList.size()) {
					//加载完成后播放下一集
					playNextEpisode = true;
					if (!nextLoading) {
						nextLoading = true;
						//更新最大的页码
						maxPage++;
						getPlayList(true);
					}
			    } else {
					//播放下一集
					playNextEpisode();
			    }				
			} else if (pages == maxPage) {//最大页码
				if (currentItem >= dataList.size()) {
					//最后一集
					stopPlayer();
				} else {
					//播放下一集
					playNextEpisode();
				}
			}
		}
	}
	
	/**
	 * 播放下一集
	 */
	private void playNextEpisode() {
		// After the increment, getCurrentItem gives the one-based position of the next episode, so
		// currentItem-1 indexes its bean; unlike playOnlineAudio it starts at position 0.
		playNextEpisode = false;
		currentEpisode++;
		getCurrentItem();
		currentPlayBean = dataList.get(currentItem-1);
		adapter.setCurrentPlay(currentItem);
		adapter.notifyDataSetChanged();
		String videoPath = currentPlayBean.getStrVideoRemoteUrl();
		currentAudioProcess = 0;
		play(videoPath);
		gvContent.smoothScrollToPosition(currentItem);
	}
	/**底部控制按钮的点击事件**/
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_play:
			// paused records the user's choice; onBufferingUpdate and onResume read it before
			// resuming.
			if (audioPlayer.isPlaying()) {
				ibtnStart.setBackgroundResource(R.drawable.audio_start);
				audioPlayer.pause();
				paused = true;
			} else {
				ibtnStart.setBackgroundResource(R.drawable.audio_pause);
				audioPlayer.play();
				paused = false;
			}
			break;
		}
		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Remembers the first visible position and its pixel offset; DATA_PREVIOUS_OK uses them to
		// keep the view in place after a page is inserted above.
		if(scrollState == SCROLL_STATE_IDLE){    
			//获得顶部的索引
			index = gvContent.getFirstVisiblePosition();    
			//获得顶部元素 
			View v = gvContent.getChildAt(0);
			top = (v == null)? 0 : v.getTop();    
			Log.i("AudioPlayer", "position = " + index + " , top== " + top);
		}    
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The bottom is reached when the last visible item is the last item in the adapter.
		if(totalItemCount>0 && (totalItemCount==firstVisibleItem+visibleItemCount)){
			//拖动到了底部
			if (!nextLoading && !previousLoading) {
				if (pages > maxPage){
					//显示"正在加载更多"  
					nextLoading = true;
					rlWaitNext.setVisibility(View.VISIBLE);
					maxPage++;
					getPlayList(true);
				}
			}
		}
		if (totalItemCount>0 && firstVisibleItem==0) {
			//拖动到顶部
			if (!nextLoading && !previousLoading) {
				// minPage is lowered before the thread starts, because GetPlayListThread reads it
				// to pick the page.
				if (minPage > 1 && isTurnDown) {
					isTurnDown = false;
					previousLoading = true;
					rlWaitPrevious.setVisibility(View.VISIBLE);
					if (minPage > 1) {
						minPage--;
						getPlayList(true);
					}
				}
			}			
		}
	}

	/**
	 * 音频播放时，与其它操作的handler
	 *
	 */
	class AudioPlayerHandler extends Handler {
		/**
		 * Codes carried in msg.what; page lists travel in msg.obj.
		 */
		public static final int PLAY_LIST_ITEM = 1;
		public static final int PLAY_LIST_OK = 0;
		public static final int READY_TO_PLAY = 2;
		public static final int DATA_RESET = 3;
		public static final int DATA_PREVIOUS_OK = 4;
		public static final int DATA_NEXT_OK = 5;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_LIST_OK:
				addNextData((List<SSVideoPlayListBean>) msg.obj);
				adapter.notifyDataSetChanged();
				//将焦点停留在当前播放的条目上
				if (currentItem % 2 == 1) {
					gvContent.smoothScrollToPosition(currentItem-1);
				} else if (currentItem % 2 == 0) {
					gvContent.smoothScrollToPosition(currentItem-2);
				}
				playOnlineAudio();
				break;
				
			case READY_TO_PLAY:
				if (audioReady && currentPlayBean != null) {
					String playPath = currentPlayBean.getStrVideoRemoteUrl();
		    		if (playPath != null) {
		    			play(playPath);
		    		}
				}
				break;
				
			case DATA_RESET:
				dataList.clear();
				pbWait.setVisibility(View.VISIBLE);
				break;
				
			case DATA_PREVIOUS_OK:
				rlWaitPrevious.setVisibility(View.GONE);
				addPreviousData((List<SSVideoPlayListBean>) msg.obj);
				// Posted so it runs after the grid has the new items; skipping perPageNum
				// positions keeps the same item on screen, and when the first item was scrolled 50
				// or more pixels out of view, two more positions are skipped.
				gvContent.post(new Runnable() {
					
					@Override
					public void run() {
						if (top <= -50) {//如果第一个Item没有完全被遮盖，则不让其执行
							index = index + 2;
						}
						gvContent.setSelection(index + perPageNum);
					}
				});
				adapter.notifyDataSetChanged();
				// Clearing the flag lets onScroll start another page load.
				previousLoading = false;
				break;
				
			case DATA_NEXT_OK:
				rlWaitNext.setVisibility(View.GONE);
				addNextData((List<SSVideoPlayListBean>) msg.obj);
				adapter.notifyDataSetChanged();		
				//是否播放下一集
				if (playNextEpisode && currentItem < dataList.size()) {
					playNextEpisode();
				}
				playNextEpisode = false;
				nextLoading = false;
				break;
			default:
				break;
			}
		}
		
		/**
		 * Prepending shifts every position, so currentItem is recomputed from the already lowered
		 * minPage and the highlight moves: episode 45 with minPage going from 3 to 2 moves from
		 * item 5 to item 25.
		 */
		private void addPreviousData(List<SSVideoPlayListBean> tempList) {
			if(tempList != null){
				dataList.addAll(0, tempList);
				tempList.clear();
				getCurrentItem();	
				adapter.setCurrentPlay(currentItem);
			}
		}
		private void addNextData(List<SSVideoPlayListBean> tempList) {
			if(tempList != null){
				dataList.addAll(tempList);
				tempList.clear();
			}
		}
	}
	
	/**
	 * 监听seekBar的事件
	 *
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// Runs for both player and user changes, so currentAudioProcess follows the position
			// that stopPlayer saves.
			currentAudioProcess = progress;
			setPlayTimeText(progress);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			audioPlayer.setSeeking(true);
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks to where the thumb was released.
			audioPlayer.seekTo(seekBar.getProgress());
		}
	}
	
	/**
	 * 来电监听
	 */
	class MobileStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// Ringing and off-hook both pause only while audio is playing, and mark the pause as
			// made by a call.
			case TelephonyManager.CALL_STATE_RINGING://来电
				if (audioPlayer.isPlaying()) {
					ibtnStart.setBackgroundResource(R.drawable.audio_start);
					audioPlayer.pause();
					paused = true;
					pausedByCall = true;
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK://摘机
				if (audioPlayer.isPlaying()) {
					ibtnStart.setBackgroundResource(R.drawable.audio_start);
					audioPlayer.pause();
					paused = true;
					pausedByCall = true;
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE://空闲
				// Back to idle resumes only a pause made by a call; the mark is cleared either
				// way.
				if (pausedByCall && !audioPlayer.isPlaying()) {
					ibtnStart.setBackgroundResource(R.drawable.audio_pause);
					audioPlayer.play();
					paused = false;
				}
				pausedByCall = false;
				break;
			}
		}
	}
	
	/**
	 * Format template filled with dxid (%s) and the page number (%d); its page size of 20 matches
	 * perPageNum, which the episode, page and item arithmetic depends on.
	 */
	public static String AUDIO_PAGE_INFO_URL = "http://m.library.example/api/ird/showAudio.jspx?audioDxid=%s&pageAble=true&cpage=%d&pagesHelper.pageSize=20";
}
