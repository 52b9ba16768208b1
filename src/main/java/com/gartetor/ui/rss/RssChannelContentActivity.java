/*
 * Shows the articles of one channel in a pull-to-refresh list and, after a tap, in a swipeable
 * pager. Channels with resource type 2 use the newspaper loaders and all others use the RSS
 * loaders. The list and the pager are children of one ViewFlipper. Loading starts two async tasks
 * at once: a local one that reads the site database and an online one that fetches page 1. When
 * online items arrive, setOnLineMode drops the local items, cancels the local tasks and routes all
 * later paging to the server. Each task buffers articles from onUpdateProgress in its own
 * temporary list and pushes them to both adapters in onPostExecute. Shared fields (loadingMore,
 * isLoadOnLine, lastArticle, nowPage, finished) coordinate paging from list scrolling, pager
 * swipes and refresh.
 */
package com.gartetor.ui.rss;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.dao.SqliteUserSettingDao;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssNewsDetailInfo;
import com.gartetor.document.RssPageInfo;
import com.gartetor.document.RssSiteInfo;
import com.gartetor.document.UserSettingInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.logic.AddSubscriptionTask;
import com.gartetor.logic.ChannelContentLoadLocalTask;
import com.gartetor.logic.ChannelContentLoadOnLineTask;
import com.gartetor.logic.NPChannelContentLoadLocalTask;
import com.gartetor.logic.NPChannelContentLoadOnLineTask;
import com.gartetor.logic.RssCloudService;
import com.gartetor.logic.SimpleFileDownloadTask;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.util.L;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.NetUtil;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;
import com.gartetor.widget.GestureRelativeLayout;
import com.gartetor.widget.PullToRefreshListView;
import com.superlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * rss频道消息列表界面<br>
 */
public class RssChannelContentActivity extends DefaultFragmentActivity
        implements ServiceConnection, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        ViewPager.OnPageChangeListener, View.OnClickListener, PullToRefreshListView.OnRefreshListener {
    /**
     * True while the pager child of the flipper is showing. onBackPressed uses it to choose
     * between returning to the list and finishing, and onPageScrolled requires it before showing
     * the first-article toast.
     */
    private boolean isViewPager;// 是否进入viewpager
    private ViewPager viewPager;
    private View viewPagerLayout;
    private SqliteUserSettingDao userSettingDao;
    private UserSettingInfo userSettingInfo;
    private ArrayList<RssChannelItemInfo> pageItemList;
    private RssViewPagerFragmentAdapter pageAdapter;
    /**
     * True while the user drags the pager (scroll state 1) and false once it settles (state 2). It
     * limits the first-article and last-article toasts to real drags.
     */
    private boolean isSpecial;

    private Context context;
    private SqliteCollectionsDao collectionsDao;
    private SqliteSiteDao siteDao;
    private RssChannelInfo nowChannel;
    /**
     * Last page requested. Every load-more path increments it before its task starts and
     * decrements it when the task returns null. setOnLineMode and onRefresh also adjust it.
     */
    private int nowPage = 1;
    // true表示将要加载更多文章，false表示不加载更多文章
    private boolean loadingMore = true;
    private List<RssChannelItemInfo> listItemList;
    private RssChannelContentAdapter listAdapter;
    private PullToRefreshListView lvChannelItems;
    private View headerView;
    private View footerView;
    private TextView tvTitle;
    private RelativeLayout rlWaitMore;
    private Button btnMore;

    private View vContentWait;
    private TextView tvAdd;
    private TextView tvAdded;// 已订阅
    private RelativeLayout rlNavigationBar;// 底部“添加订阅”按钮

    private boolean isAdded = false;// 栏目是否已添加订阅

    private NPChannelContentLoadLocalTask npLocalTask;
    private NPChannelContentLoadLocalTask npLocalMoreTask;
    private ChannelContentLoadLocalTask rssLocalTask;
    private ChannelContentLoadLocalTask rssLocalMoreTask;

    private NPChannelContentLoadOnLineTask npOnLineTask;
    private NPChannelContentLoadOnLineTask npOnLineMoreTask;
    private ChannelContentLoadOnLineTask rssOnLineTask;
    private ChannelContentLoadOnLineTask rssOnLineMoreTask;

    /**
     * True while a first-page online load runs. It blocks scroll-triggered paging, and onRefresh
     * checks it to decide whether the first-page tasks must be cancelled.
     */
    private boolean isLoadOnLine;

    private SqliteFavoriteDao favoriteDao;

    private String cataId;
    /**
     * Set only when the caller is contentCenter and otherwise left at 0. It is handed back
     * unchanged in the result intent.
     */
    private int itemPosition;

    private View listContentView;

    protected final String TAG = "RssChannelContentActivity";

    private GestureDetector gestureDetector;
    private GestureRelativeLayout myRllayout;

    /**
     * Set when a paging result has no page after nowPage. It only drives the last-article toasts;
     * setOnLineMode clears it.
     */
    private boolean lastArticle = false;
    /**
     * Set by setFinish. Every task's onPostExecute checks it first, so results that arrive after
     * finishing do not touch adapters or views.
     */
    private boolean finished = false;

    protected boolean isImageLayout = false;

    protected final int INITIMAGECONTENT = 1;
    protected final int SHOWIMAGECONTENT = 2;

    protected boolean isImageActivityStarted = false;

    protected RssNewsDetailInfo newsDetailInfo;
    protected ImageView ivRssContent;
    protected View ivRssContentLayout;

    private ViewFlipper viewFlipper;
    /**
     * Stays null until onServiceConnected runs. The subscribe callback skips the service call
     * while it is null.
     */
    private RssCloudService.RssCloudBinder rssCloudBinder;

    // whether load data on line. By default is false
    private boolean onLineMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list layout is inflated on its own and becomes the flipper's first child. The pager
        // layout is added after it on the first item tap, so showNext and showPrevious move
        // between them.
        listContentView = LayoutInflater.from(this).inflate(R.layout.rss_channel_content, null);
        setContentView(R.layout.rss_channel_content_viewflipper);
        viewFlipper = (ViewFlipper) findViewById(R.id.vfRssContent);
        viewFlipper.addView(listContentView);
        // 获取上下文
        context = this;

        collectionsDao = SqliteCollectionsDao.getInstance(getApplicationContext());

        // The order matters. The views can be found only after the list layout joins the content
        // view. initListAdapter reads nowChannel from the intent and uses lvChannelItems, and
        // every later step needs nowChannel.
        injectViews();
        initGesuterDetector();
        initListAdapter();
        initPageAdapter();
        initTitleAndBottomBar();
        loadChannelContent();
    
        rlNavigationBar.setOnClickListener(this);

        // Flags 0 omit BIND_AUTO_CREATE, so the binding connects only while RssCloudService is
        // already running. Until then rssCloudBinder stays null.
        bindService(new Intent(this, RssCloudService.class), this, 0);
    }

    /**
     * Advances the flipper to its next child with a fade. It is the counterpart of
     * showViewPagerForPre, which onBackPressed uses to leave that child.
     */
    protected void showImgNext() {
        viewFlipper.setInAnimation(this, R.anim.alpha_in);
        viewFlipper.setOutAnimation(this, R.anim.alpha_out);
        viewFlipper.showNext();
    }

    private void initPageAdapter() {
        pageItemList = new ArrayList<RssChannelItemInfo>();
        // Favorites are looked up for the logged-in user name.
        favoriteDao = SqliteFavoriteDao.getInstance(getApplicationContext(), SaveLoginInfo.getUsername(this));
        pageAdapter = new RssViewPagerFragmentAdapter(getSupportFragmentManager(), pageItemList);
        // Depends on nowChannel, which initListAdapter must set first.
        pageAdapter.setChannelUuid(this.nowChannel.getUuid());
    }

    private void initListAdapter() {
        // The caller must pass the channel as a Parcelable extra named channelInfo. If it is
        // missing, the next line fails on null.
        nowChannel = getIntent().getParcelableExtra("channelInfo");
        siteDao = SqliteSiteDao.getInstance(getApplicationContext(), nowChannel.getUuid());
        listItemList = new ArrayList<RssChannelItemInfo>();
        listAdapter = new RssChannelContentAdapter(RssChannelContentActivity.this, listItemList);
        listAdapter.setCurChannelTitle(nowChannel.getChannel());
        listAdapter.setSiteDao(siteDao);
        // injectViews has already added the header and footer views. Older ListView versions
        // accept them only before an adapter is set.
        lvChannelItems.setAdapter(listAdapter);
        lvChannelItems.setOnItemClickListener(this);
        lvChannelItems.setOnScrollListener(this);
    }

    private void initTitleAndBottomBar() {
        tvTitle.setText(nowChannel.getChannel());
        String from = getIntent().getStringExtra("from");
        // Only a caller tagged contentCenter supplies position and cataId and can see the
        // subscribe bar. For any other caller itemPosition stays 0 and cataId stays null.
        if (from != null && !from.equals("")) {
            if (from == "contentCenter" || from.equals("contentCenter")) {
                itemPosition = getIntent().getIntExtra("position", -1);
                cataId = getIntent().getStringExtra("cataId");
                // Add state 0 means not subscribed. onClick sets it to 1 while subscribing and to
                // 2 when the task posts.
                int addState = nowChannel.getAddState();
                if (addState == 0) {// 没有订阅
                    rlNavigationBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void loadChannelContent() {
        // Resource type 2 selects the newspaper loaders and every other type uses the RSS loaders.
        // loadMore and onRefresh make the same split.
        if (nowChannel.getResourceType() == 2) {
            L.i(TAG, "now channel is newspaper");
            loadNPChannelContent();
        } else {
            L.i(TAG, "now channel is rss");
            loadRSSChannelContent();
        }
    }

    /*************************** 报纸请求数据 ***************************/

    // 请求报纸类型频道
    private void loadNPChannelContent() {
        // 加载本地数据
        loadNPChannelContentLocal();
        // 联网取最新数据
        loadNPChannelContentOnLine();
    }

    private void loadNPChannelContentLocal() {
        npLocalTask = new NPChannelContentLoadLocalTask();
        npLocalTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
            private List<RssChannelItemInfo> tempChannelList;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The list is emptied before local items start streaming in.
                listAdapter.clear();
                tempChannelList = new ArrayList<RssChannelItemInfo>();
            }

            @Override
            public void onPostExecute(Object result) {
                // Results that arrive after setFinish are dropped.
                if (finished) {
                    return;
                }
                // Buffered items reach both adapters before the page info is checked, so they are
                // shown even when the count is missing.
                npOnPostExecute(tempChannelList);
                RssPageInfo rssPageInfo = (RssPageInfo) result;
                // 重置标志，表示已经加载完毕
                loadingMore = false;
                // The wait spinner stays visible when the database returned nothing. Hiding it is
                // then left to the online load.
                if (rssPageInfo == null || rssPageInfo.getCount() <= 0) {
                    return;
                } else {
                    // 等待圈
                    vContentWait.setVisibility(View.GONE);
                }
            }

            /**
             * 本地更新频道
             */
            @Override
            public void onUpdateProgress(Object result) {
                // Each progress value is one article. It is buffered in tempChannelList, and its
                // cover is downloaded if missing.
                npOnUpdateProgress(tempChannelList, result);
            }
        });
        // 设置dao
        npLocalTask.setSiteDao(siteDao);
        // 执行异步加载任务
        npLocalTask.execute();
    }

    private void loadNPChannelContentOnLine() {
        // Cancels and detaches any earlier first-page newspaper task before starting a new one.
        cancelNpOnlineLoadTask(npOnLineTask);
        isLoadOnLine = true;
        // Always requests page 1; later pages go through loadMoreNPChannelContentOnLine.
        String url = (String.format(WebInterfaces.RESOURCE_NP_SEARCH_URL, nowChannel.getUuid(), 1));
        L.i(TAG, "loadNPChannelContentOnLine url:" + url);
        npOnLineTask = new NPChannelContentLoadOnLineTask(RssChannelContentActivity.this);
        npOnLineTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
            private List<RssChannelItemInfo> tempChannelList;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                tempChannelList = new ArrayList<RssChannelItemInfo>();
            }

            @Override
            public void onPostExecute(Object result) {
                if (finished) {
                    return;
                }

                RssPageInfo rssPageInfo = (RssPageInfo) result;
                // Toast choice, for example: totalPage 3 with no network shows the
                // cached-without-network message. totalPage 0 with count 5 shows the no-network
                // message. totalPage 0 and count 0 with an empty list shows no-data. A null result
                // shows no-network only when the network check fails.
                if (rssPageInfo != null) {
                    if (rssPageInfo.getTotalPage() > 0) {
                        if (!NetUtil.checkNetwork(context)) {
                            ToastManager.showTextToast(context, R.string.message_cache_without_network);
                        }
                    } else {
                        if (rssPageInfo.getTotalPage() <= 0 && rssPageInfo.getCount() > 0) {
                            ToastManager.showNoNetWorkMessage(context);
                        } else if (rssPageInfo.getCount() == 0 && listAdapter.getCount() == 0) {
                            ToastManager.showTextToast(context, R.string.message_no_data);
                        }
                    }
                } else {
                    if (!NetUtil.checkNetwork(context)) {
                        ToastManager.showTextToast(context, R.string.message_no_network);
                    }
                }

                // 重置标志，表示已经加载完毕
                loadingMore = false;
                // 等待圈
                vContentWait.setVisibility(View.GONE);
                // Only a non-empty online result switches to online mode. An empty one keeps the
                // local items and local paging in place.
                if (tempChannelList.size() > 0) {
                    setOnLineMode();
                    rssOnPostExecute(tempChannelList);
                }
                // 刷新完成
                if (lvChannelItems.isRefreshing()) {
                    lvChannelItems.onRefreshComplete();
                }
                isLoadOnLine = false;
            }

            /**
             * 更新频道
             */
            @Override
            public void onUpdateProgress(Object result) {
                npOnUpdateProgress(tempChannelList, result);
            }
        });
        // 设置dao
        npOnLineTask.setSiteDao(siteDao);
        npOnLineTask.execute(url);
    }

    /**
     * Pushes one batch to the list and pager adapters in the same order. It then empties the
     * buffer, so a later call does not add the same items again.
     */
    private void npOnPostExecute(List<RssChannelItemInfo> tempChannelList) {
        listAdapter.addAll(tempChannelList);
        listAdapter.notifyDataSetChanged();

        pageAdapter.addAll(tempChannelList);
        pageAdapter.notifyDataSetChanged();

        // 清空临时容器
        tempChannelList.clear();
    }

    /*************************** RSS类型请求数据 ***************************/

    // 请求普通rss类型频道
    private void loadRSSChannelContent() {
        // 加载本地数据
        loadRssChannelContentLocal();
        // 联网取最新数据
        loadRssChannelContentOnLine();
    }

    private void loadRssChannelContentLocal() {
        // Follows the same flow as the newspaper local load, but with the RSS task and RSS
        // progress handler.
        rssLocalTask = new ChannelContentLoadLocalTask();
        rssLocalTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {

            private List<RssChannelItemInfo> tempChannelList;

            @Override
            public void onPreExecute() {
                listAdapter.clear();
                tempChannelList = new ArrayList<RssChannelItemInfo>();
            }

            @Override
            public void onPostExecute(Object result) {
                if (finished) {
                    return;
                }
                // 将临时容器中的内容添加到文章列表adaper中
                rssOnPostExecute(tempChannelList);
                RssPageInfo rssPageInfo = (RssPageInfo) result;
                // 重置标志，表示已经加载完毕
                loadingMore = false;
                // 状态信息不能为空
                if (rssPageInfo == null || rssPageInfo.getCount() <= 0) {
                    return;
                } else {
                    vContentWait.setVisibility(View.GONE);

                }

            }

            /**
             * 本地更新频道
             */
            @Override
            public void onUpdateProgress(Object result) {
                // 此方法运行在主线程中
                rssOnUpdateProgeress(tempChannelList, result);
            }
        });
        // 设置dao
        rssLocalTask.setSiteDao(siteDao);
        // 执行异步加载任务
        rssLocalTask.execute();
    }

    private void loadRssChannelContentOnLine() {
        L.i(TAG, "loadRssChannelContentOnLine");
        isLoadOnLine = true;
        // Requests page 1 of the RSS channel URL. This method does not cancel an earlier task;
        // onRefresh does that before calling it.
        String url = String.format(WebInterfaces.RSS_CHANNEL_URL, nowChannel.getUuid(), 1);
        L.i(TAG, url + "");
        rssOnLineTask = new ChannelContentLoadOnLineTask(context);
        rssOnLineTask.setAsyncTaskListener(new AsyncTaskListener() {

            private List<RssChannelItemInfo> tempChannelList;

            @Override
            public void onPreExecute() {
                tempChannelList = new ArrayList<RssChannelItemInfo>();
            }

            /**
             * 更新频道文章
             */
            @Override
            public void onUpdateProgress(Object result) {
                // 此方法运行在主线程中
                rssOnUpdateProgeress(tempChannelList, result);
            }

            @Override
            public void onPostExecute(Object result) {
                if (finished) {
                    return;
                }
                RssPageInfo rssPageInfo = (RssPageInfo) result;
                if (rssPageInfo != null) {
                    if (rssPageInfo.getTotalPage() > 0) {
                        if (!NetUtil.checkNetwork(context)) {
                            ToastManager.showTextToast(context, R.string.message_cache_without_network);
                        }
                    } else {
                        if (rssPageInfo.getTotalPage() <= 0 && rssPageInfo.getCount() > 0) {
                            ToastManager.showNoNetWorkMessage(context);
                        } else if (rssPageInfo.getCount() == 0 && listAdapter.getCount() == 0) {
                            ToastManager.showTextToast(context, R.string.message_no_data);
                        }
                    }
                } else {
                    if (!NetUtil.checkNetwork(context)) {
                        ToastManager.showTextToast(context, R.string.message_no_network);
                    }
                }

                // Online items replace the local ones only when at least one arrived.
                if (tempChannelList.size() > 0) {
                    setOnLineMode();
                    // 将临时容器中的内容添加到文章列表adaper中
                    rssOnPostExecute(tempChannelList);
                }

                // 重置标志，表示已经加载完毕
                loadingMore = false;
                vContentWait.setVisibility(View.GONE);
                if (lvChannelItems.isRefreshing()) {
                    lvChannelItems.onRefreshComplete();
                }
                isLoadOnLine = false;
                L.i(TAG, "loadRssChannelContentOnLine onPostExecute");
            }

        });
        // 设置dao
        rssOnLineTask.setSiteDao(siteDao);
        rssOnLineTask.execute(url);
    }

    /**
     * Switches the screen to server data. onLineMode is never set back to false in this class, so
     * every later loadMore fetches online pages. The method clears both adapters, restarts paging,
     * hides the footer spinner and cancels all four local tasks.
     */
    private void setOnLineMode() {
        // set online mode true
        this.onLineMode = true;

        // clear data and cancel all local load tasks
        this.listAdapter.clear();
        this.pageAdapter.clear();

        this.listAdapter.notifyDataSetChanged();
        this.pageAdapter.notifyDataSetChanged();

        // Restarting at 1 means the next load-more asks the server for page 2.
        this.nowPage = 1;
        this.lastArticle = false;
        rlWaitMore.setVisibility(View.GONE);

        if (this.rssLocalTask != null) {
            this.rssLocalTask.cancel(true);
        }

        if (this.rssLocalMoreTask != null) {
            this.rssLocalMoreTask.cancel(true);
        }

        if (this.npLocalTask != null) {
            this.npLocalTask.cancel(true);
        }

        if (this.npLocalMoreTask != null) {
            this.npLocalMoreTask.cancel(true);
        }
    }

    /**
     * Same as npOnPostExecute, except that both addAll calls run before the two notifications.
     */
    private void rssOnPostExecute(List<RssChannelItemInfo> tempChannelList) {
        listAdapter.addAll(tempChannelList);
        pageAdapter.addAll(tempChannelList);
        listAdapter.notifyDataSetChanged();
        pageAdapter.notifyDataSetChanged();

        // 清空临时容器
        tempChannelList.clear();
    }

    /**
     * findViewById works on the activity here because onCreate already added the list layout to
     * the flipper inside the content view.
     */
    private void injectViews() {
        // 获取列表、等待圈、添加按钮、头视图、标题控件、按钮、已订阅按钮、标题栏
        lvChannelItems = (PullToRefreshListView) findViewById(R.id.lvRssChannelContent);
        vContentWait = findViewById(R.id.pbRssChannelContentWait);
        tvAdd = (TextView) findViewById(R.id.tvAdd);
        rlNavigationBar = (RelativeLayout) findViewById(R.id.rlNavigationBar);

        myRllayout = (GestureRelativeLayout) findViewById(R.id.mrlContainer);

        headerView = LayoutInflater.from(this).inflate(R.layout.rss_channel_content_header, null);
        tvTitle = (TextView) headerView.findViewById(R.id.tvRssChannelContentTitle);
        tvAdded = (TextView) headerView.findViewById(R.id.tvAdded);
        // The title header sits at the top of the list, so list positions include it; onItemClick
        // subtracts the header count.
        lvChannelItems.addHeaderView(headerView);
        lvChannelItems.setHeaderDividersEnabled(false);

        lvChannelItems.setOnRefreshListener(this);
        // Adds the pull-to-refresh header. A pull calls onRefresh through the listener set just
        // above.
        lvChannelItems.addRefreshHeaderView();

    
        // 底部按钮集合
        footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_more, lvChannelItems, false);
        // 拿到等待圈和按钮
        rlWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
        btnMore = (Button) footerView.findViewById(R.id.btnMore);
        // 将底部视图添加到列表视图
        lvChannelItems.addFooterView(footerView);
        lvChannelItems.setFooterDividersEnabled(true);

        // Both footer parts start hidden. The spinner is shown only while a load-more task runs.
        btnMore.setVisibility(View.GONE);
        rlWaitMore.setVisibility(View.GONE);
    }

    /**
     * Creates a detector only when none exists. onItemClick clears it on entering the pager, and
     * onBackPressed calls this again on returning to the list, which attaches a fresh detector to
     * the layout.
     */
    private void initGesuterDetector() {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(this, new MyGestureListener(RssChannelContentActivity.this) {

                @Override
                public void onFling2RightDetected() {
                    // A right fling on the list layout closes the screen the same way back does.
                    setFinish();
                }

            });
            myRllayout.setGestureDetector(gestureDetector);
        }
    }

    /**
     * Steps back one level: image child to pager, pager to list, and list to finish. Returning to
     * the list redraws it so changes made while paging appear.
     */
    @Override
    public void onBackPressed() {
        if (isImageLayout) {
            isImageLayout = false;
            isViewPager = true;
            showViewPagerForPre();
        } else if (isViewPager) {
            isViewPager = false;
            showListView();
            listAdapter.notifyDataSetChanged();
            initGesuterDetector();
        } else {
            setFinish();
        }
    }

    private void showViewPagerForPre() {
        viewFlipper.setInAnimation(this, R.anim.alpha_in);
        viewFlipper.setOutAnimation(this, R.anim.alpha_out);
        viewFlipper.showPrevious();
    }

    private void showListView() {
        viewFlipper.setInAnimation(this, R.anim.scale_in_left);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_right);
        viewFlipper.showPrevious();
    }

    /**
     * Returns the subscription flag, the channel with its current add state and the caller's
     * position with RESULT_OK. It then sets finished so pending task callbacks return early.
     */
    private void setFinish() {
        // 告诉调用者是否订阅了
        Intent intent = new Intent();
        intent.putExtra("isAdded", isAdded);
        intent.putExtra("channelInfo", nowChannel);
        intent.putExtra("position", itemPosition);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);// 结束当前界面
        finished = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnMore:
            // 点击“更多”按钮
            loadMore();
            break;
        case R.id.rlNavigationBar:
            // The subscribe bar acts only while the subscribed label is hidden.
            if (tvAdded.getVisibility() != View.VISIBLE) {
                tvAdd.setVisibility(View.GONE);
                // 隐藏底部栏
                rlNavigationBar.setVisibility(View.GONE);
                // 弹出提示
                ToastManager.showTextToast(context, R.string.add_subscription);
                // State 1 marks the subscription as in progress until the task posts and sets 2.
                nowChannel.setAddState(1);
                // 订阅
                AddSubscriptionTask task = new AddSubscriptionTask(RssChannelContentActivity.this, collectionsDao);
                task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
                    @Override
                    public void onPostExecute(Object result) {
                        nowChannel.setAddState(2);
                        tvAdded.setText(R.string.added_subscription);
                        // Stores the current time as the subscription version.
                        RssSharedData.saveSubscriptionVersion(context, System.currentTimeMillis());
                        isAdded = true;
                        // The service is told about the subscription only while it is bound;
                        // otherwise this step is skipped.
                        if (rssCloudBinder != null) {
                            rssCloudBinder.addSubscription(cataId, nowChannel.getUuid(), nowChannel.getChannel(), nowChannel.getResourceType());
                        }
                    }
                });
                task.execute(nowChannel);
                StatWrapper.onAddSubscribe(context);
            }
            break;
        default:
            break;
        }
    }

    // 加载更多
    public void loadMore() {
        // Picks newspaper or RSS paging by resource type, then local or online by onLineMode.
        // Every branch shows the footer spinner and increments nowPage before its task starts.
        if (nowChannel.getResourceType() == 2) {
            // 报纸类型加载更多
            loadMoreNPChannelContent();
        } else {
            loadMoreRssChannelContent();
        }
    }

    // 加载更多报纸类型频道
    private void loadMoreNPChannelContent() {
        if (onLineMode) {
            loadMoreNPChannelContentOnLine();
        } else {
            loadMoreNPChannelContentLocal();
        }
    }

    private void loadMoreNPChannelContentLocal() {
        // 显示等待圈
        rlWaitMore.setVisibility(View.VISIBLE);
        // Incremented before the task runs, so the task receives the page it should load.
        nowPage++;
        // 执行新任务
        npLocalMoreTask = new NPChannelContentLoadLocalTask();
        npLocalMoreTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
            private List<RssChannelItemInfo> tempChannelList;

            @Override
            public void onPreExecute() {
                // 此方法在主线程中运行
                tempChannelList = new ArrayList<RssChannelItemInfo>();
            }

            @Override
            public void onUpdateProgress(Object result) {
                // 此方法运行在主线程中
                npOnUpdateProgress(tempChannelList, result);
            }

            @Override
            public void onPostExecute(Object result) {
                if (finished) {
                    return;
                }
                // 全部执行完毕后，此方法在主线程运行
                npOnPostExecute(tempChannelList);
                RssPageInfo pageInfo = (RssPageInfo) result;
                if (pageInfo != null) {
                    // Example with totalPage 3: from nowPage 1 a load makes nowPage 2, and 3 > 2
                    // clears loadingMore so scrolling can page again. The next load makes nowPage
                    // 3; 3 > 3 fails and 3 > 0 sets lastArticle, while loadingMore stays true so
                    // no further page is requested.
                    if (pageInfo.getTotalPage() > nowPage) {
                        // 重置标志，表示已经加载完毕
                        loadingMore = false;
                    } else if (pageInfo.getTotalPage() > 0) {
                        lastArticle = true;
                    }
                } else {
                    // A null result undoes the increment, so the same page number is used on the
                    // next attempt.
                    nowPage--;
                }
                // 隐藏等待圈
                rlWaitMore.setVisibility(View.GONE);
            }
        });
        // 设置dao
        npLocalMoreTask.setSiteDao(siteDao);
        // 传入页码
        npLocalMoreTask.setPageNo(nowPage);
        // 执行异步加载任务
        npLocalMoreTask.execute();
    }

    private void loadMoreNPChannelContentOnLine() {
        // 显示等待圈
        rlWaitMore.setVisibility(View.VISIBLE);
        nowPage++;
        // 执行新任务
        npOnLineMoreTask = new NPChannelContentLoadOnLineTask(context);
        // The page number is both formatted into the URL and passed to the task through setPageNo.
        String url = (String.format(WebInterfaces.RESOURCE_NP_SEARCH_URL, nowChannel.getUuid(), nowPage));
        npOnLineMoreTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
            private List<RssChannelItemInfo> tempChannelList;

            @Override
            public void onPreExecute() {
                // 此方法在主线程中运行
                tempChannelList = new ArrayList<RssChannelItemInfo>();
            }

            @Override
            public void onUpdateProgress(Object result) {
                // 此方法运行在主线程中
                npOnUpdateProgress(tempChannelList, result);
            }

            @Override
            public void onPostExecute(Object result) {
                if (finished) {
                    return;
                }
                // 全部执行完毕后，此方法在主线程运行
                npOnPostExecute(tempChannelList);
                RssPageInfo pageInfo = (RssPageInfo) result;
                if (pageInfo != null) {
                    if (pageInfo.getTotalPage() > nowPage) {
                        // 重置标志，表示已经加载完毕
                        loadingMore = false;
                        // The network check here only picks the toast; the page itself was already
                        // delivered.
                        if (!NetUtil.checkNetwork(context)) {
                            ToastManager.showTextToast(context, R.string.message_cache_without_network);
                        }
                    } else if (pageInfo.getTotalPage() > 0) {
                        lastArticle = true;
                    }
                } else {
                    nowPage--;
                    if (!NetUtil.checkNetwork(context)) {
                        ToastManager.showTextToast(context, R.string.message_no_network);
                    }
                }

                // 隐藏等待圈
                rlWaitMore.setVisibility(View.GONE);
            }
        });
        // 设置dao
        npOnLineMoreTask.setSiteDao(siteDao);
        // 传入页码
        npOnLineMoreTask.setPageNo(nowPage);
        // 执行异步加载任务
        npOnLineMoreTask.execute(url);
    }

    // 加载更多普通rss类型频道
    private void loadMoreRssChannelContent() {
        if (onLineMode) {
            loadMoreRssChannelContentOnLine();
        } else {
            loadMoreRssChannelContentLocal();
        }
    }

    private void loadMoreRssChannelContentLocal() {
        // 显示等待圈
        rlWaitMore.setVisibility(View.VISIBLE);

        // Same increment-then-load pattern as the newspaper paths.
        nowPage++;
        // 执行新任务
        rssLocalMoreTask = new ChannelContentLoadLocalTask();
        // 为异步任务设置回调接口
        rssLocalMoreTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {

            private List<RssChannelItemInfo> tempChannelList;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // 建立存放新文章的临时容器
                tempChannelList = new ArrayList<RssChannelItemInfo>();
            }

            @Override
            public void onUpdateProgress(Object result) {
                // 此方法运行在主线程中
                rssOnUpdateProgeress(tempChannelList, result);
            }
            
            @Override
            public void onPostExecute(Object result) {
                // 全部执行完毕后，此方法在主线程运行
                if (finished) {
                    return;
                }
                // 将临时容器中的内容添加到文章列表adaper中
                rssOnPostExecute(tempChannelList);
                RssPageInfo pageInfo = (RssPageInfo) result;
                if (pageInfo != null) {
                    if (pageInfo.getTotalPage() > nowPage) {
                        // 重置标志，表示已经加载完毕
                        loadingMore = false;
                    } else if (pageInfo.getTotalPage() > 0) {
                        lastArticle = true;
                    }
                } else {// result == null
                    // 回退页码
                    nowPage--;
                }
                // 隐藏等待圈
                rlWaitMore.setVisibility(View.GONE);
            }
        });
        // 设置dao
        rssLocalMoreTask.setSiteDao(siteDao);
        // 传入页码等参数
        rssLocalMoreTask.setPageNo(nowPage);
        // 执行异步加载任务
        rssLocalMoreTask.execute();
    }

    private void loadMoreRssChannelContentOnLine() {
        L.i(TAG, "loadMoreRssChannelContentOnLine");
        // 显示等待圈
        rlWaitMore.setVisibility(View.VISIBLE);

        // 当前页自增
        nowPage++;
        rssOnLineMoreTask = new ChannelContentLoadOnLineTask(context);
        // RSS online paging uses the channel URL with the incremented page number.
        String url = String.format(WebInterfaces.RSS_CHANNEL_URL, nowChannel.getUuid(), nowPage);
        rssOnLineMoreTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
            private List<RssChannelItemInfo> tempChannelList;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // 建立存放新文章的临时容器
                tempChannelList = new ArrayList<RssChannelItemInfo>();
            }

            @Override
            public void onUpdateProgress(Object result) {
                // 此方法运行在主线程中
                rssOnUpdateProgeress(tempChannelList, result);
            }

            @Override
            public void onPostExecute(Object result) {
                // 全部执行完毕后，此方法在主线程运行
                if (finished) {
                    return;
                }
                // 将临时容器中的内容添加到文章列表adaper中
                rssOnPostExecute(tempChannelList);
                RssPageInfo pageInfo = (RssPageInfo) result;
                if (pageInfo != null) {
                    if (pageInfo.getTotalPage() > nowPage) {
                        // 重置标志，表示已经加载完毕
                        loadingMore = false;
                        if (!NetUtil.checkNetwork(context)) {
                            ToastManager.showTextToast(context, R.string.message_cache_without_network);
                        }
                    } else if (pageInfo.getTotalPage() > 0) {
                        lastArticle = true;
                    }
                } else {// result == null
                    // 回退页码
                    nowPage--;
                    // This path also clears loadingMore, so scrolling to the end can request the
                    // same page again.
                    loadingMore = false;
                    if (!NetUtil.checkNetwork(context)) {
                        ToastManager.showTextToast(context, R.string.message_no_network);
                    }
                }

                // 隐藏等待圈
                rlWaitMore.setVisibility(View.GONE);

                L.i(TAG, "loadMoreRssChannelContentOnLine onPostExecute");
            }

        });
        // 设置dao
        rssOnLineMoreTask.setSiteDao(siteDao);
        // 传入页码等参数
        rssOnLineMoreTask.setPageNo(nowPage);
        rssOnLineMoreTask.execute(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports pause and resume to the statistics wrapper so each visit to this screen is
        // tracked.
        StatWrapper.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatWrapper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate.
        unbindService(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include the header rows, so their count is subtracted. Taps on a header
        // or the footer fall outside 0 to size minus 1 and are ignored. For example, with 2
        // headers a tap on the first article gives position 2, which becomes 0.
        int headViewCount = lvChannelItems.getHeaderViewsCount();
        position -= headViewCount;
        if (position < 0 || position >= listItemList.size()) {
            return;
        }
        RssChannelItemInfo channelItemInfo = listItemList.get(position);
        if (null != channelItemInfo) {
            String username = SaveLoginInfo.getUsername(context);
            String itemId = channelItemInfo.getId();
            // 从site dao 中查出文章是否是已读。
            String alreadyReadedUsers = null;
            if (siteDao != null) {
                RssSiteInfo sInfo = siteDao.getSiteInfo(itemId);
                if (sInfo != null) {
                    alreadyReadedUsers = sInfo.getAlreadyReadedUsers();
                }
                // Records the current user as a reader unless the stored reader string already
                // contains the user name. onPageSelected runs the same check when paging.
                if (alreadyReadedUsers == null || !(alreadyReadedUsers.contains(username))) {// 如果alreadyReaderUsers字段值不包含当前用户名，说明本地数据库中没有记录当前用户点击过
                    // 更新本地数据库
                    siteDao.updateReadUsers(itemId, username);
                }
            }
        
            isViewPager = true;
            // The pager is built and added as the flipper's second child on the first tap only;
            // later taps reuse it.
            if (viewPager == null) {
                initViewPager();
                viewFlipper.addView(viewPagerLayout);
            }
            // Clearing the detector makes initGesuterDetector create a fresh one when the list is
            // shown again.
            gestureDetector = null;
            // The list index is used as the pager index; both adapters get each batch through the
            // same addAll calls.
            viewPager.setCurrentItem(position);
            showViewPager();

        }
    }

    private void showViewPager() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        // Page callbacks are detached while the pager slides in and reattached when the animation
        // ends. This keeps onPageScrolled from showing toasts or starting loads during the
        // transition.
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                viewPager.setOnPageChangeListener(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewPager.setOnPageChangeListener(RssChannelContentActivity.this);
            }
        });
        viewFlipper.setInAnimation(animation);
        viewFlipper.setOutAnimation(this, R.anim.scale_out_left);
        viewFlipper.showNext();
    }

    private void initViewPager() {
        userSettingDao = SqliteUserSettingDao.getInstance(getApplicationContext());
        // Settings are stored per user name. A missing row is created with font level 1 and saved.
        userSettingInfo = userSettingDao.get(SaveLoginInfo.getUsername(context));
        if (userSettingInfo == null) {
            userSettingInfo = new UserSettingInfo();
            userSettingInfo.setRssFontLevel(1);
            userSettingInfo.setUsername(SaveLoginInfo.getUsername(context));
            userSettingDao.insertOrUpdate(userSettingInfo);
        }
        viewPagerLayout = LayoutInflater.from(this).inflate(R.layout.rss_channel_content_viewpager, null);
        viewPager = (ViewPager) viewPagerLayout.findViewById(R.id.vpReadContent);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(pageAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 由阅读界面返回
        if (requestCode == 100 && (resultCode == RESULT_CANCELED || resultCode == RESULT_OK)) {
            // 被删除或加入了收藏夹
            // 刷新
            listAdapter.notifyDataSetChanged();
        }

        if (requestCode == 200) {//ImagePlayerActivity返回
            isImageActivityStarted = false;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible and no load is running. For example, first 5 plus
        // visible 8 equals total 13. Header and footer rows count toward totalItemCount, so
        // requiring more than 2 keeps a list holding little beyond them from triggering.
        // loadingMore is set before loadMore so repeated scroll callbacks do not start duplicate
        // loads.
        if ((totalItemCount == firstVisibleItem + visibleItemCount) && totalItemCount > 2 && (!loadingMore)
                && (!isLoadOnLine)) {
            // 调试信息
            L.i(TAG, "onScroll " + "totalItemCount:" + totalItemCount + ", firstVisibleItem:" + firstVisibleItem
                    + ", visibleItemCount:" + visibleItemCount);
            // 加载更多文档
            loadingMore = true;
            loadMore();
        } else if ((totalItemCount == firstVisibleItem + visibleItemCount) && lastArticle) {
            ToastManager.showTextToast(context, R.string.message_last_article);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // In ViewPager, scroll state 1 is dragging and 2 is settling. isSpecial is therefore true
        // only during a user drag; idle (0) leaves it unchanged.
        if (state == 1) {
            isSpecial = true;
        } else if (state == 2) {
            isSpecial = false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Resting on the first page during a drag shows the first-article toast. Resting on the
        // last page with no load running starts the next page. When paging has ended, a drag on
        // the last page shows the last-article toast instead.
        if (position == 0 && positionOffsetPixels == 0 && isViewPager && isSpecial) {
            ToastManager.showTextToast(this, getString(R.string.message_fisrt_article));
        } else if (position == pageItemList.size() - 1 && positionOffsetPixels == 0 && !loadingMore) {
            // 如果选中的是最后一页
            // 设置状态
            loadingMore = true;
            // 触发加载更多
            loadMore();
        } else if (position == pageItemList.size() - 1 && positionOffsetPixels == 0 && loadingMore && lastArticle
                && isSpecial) {
            ToastManager.showTextToast(context, R.string.message_last_article);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Marks the newly selected article as read by the current user, as onItemClick does for
        // the tapped one.
        String username = SaveLoginInfo.getUsername(context);
        String id = pageItemList.get(position).getId();
        RssSiteInfo siteInfo = siteDao.getSiteInfo(id);
        // A missing site row is treated like an empty reader list, so the read mark is written.
        String alreadyReadedUsers = siteInfo == null ? null : siteInfo.getAlreadyReadedUsers();

        if (alreadyReadedUsers == null|| !(alreadyReadedUsers.contains(username))) {// 如果alreadyReaderUsers字段值不包含当前用户名，说明本地数据库中没有记录当前用户点击过
            // 更新本地数据库
            siteDao.updateReadUsers(id, username);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for the binder returned by RssCloudService. The subscribe callback
        // in onClick uses it.
        rssCloudBinder = (RssCloudService.RssCloudBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    
    }

    /****** 更新频道文章项  *******/

    private void rssOnUpdateProgeress(List<RssChannelItemInfo> tempChannelList, Object result) {
        // 此方法运行在主线程中
        // result参数代表的是文章实体
        // 得到这篇文章实体类
        RssChannelItemInfo channelItemInfo = (RssChannelItemInfo) result;
        // Each progress value is one article. A null article or a missing buffer is logged and
        // dropped before anything is added.
        if (channelItemInfo == null) {
            Log.e(TAG, "channelItemInfo is null");
            return;
        }
        if (tempChannelList == null) {
            Log.e(TAG, "tempChannelList is null");
            return;
        }
        // 将这篇文章到临时容器
        tempChannelList.add(channelItemInfo);

        // Covers are cached under a path built from the article id. A download starts only for a
        // cover URL beginning with http whose file does not exist yet. The list redraws when the
        // download ends so the cover appears.
        String filePath = PathUtil.getLocalCoverPath(channelItemInfo.getId());
        File file = new File(filePath);
        // 判断文件是否已存在
        String iphCoverUrl = channelItemInfo.getIphCover();
        if (iphCoverUrl != null) {
            if (iphCoverUrl.startsWith("http")) {
                if (!file.exists()) {
                    SimpleFileDownloadTask task = new SimpleFileDownloadTask();
                    task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
                        @Override
                        public void onPostExecute(Object result) {
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                    task.execute(iphCoverUrl, filePath);
                }
            }
        }
    }

    /**
     * Newspaper variant: it buffers the article and starts the same cover download, but does not
     * redraw the list when the download finishes.
     */
    private void npOnUpdateProgress(List<RssChannelItemInfo> tempChannelList, Object result) {
        // result参数代表的是文章实体
        RssChannelItemInfo channelItemInfo = (RssChannelItemInfo) result;
        tempChannelList.add(channelItemInfo);

        String url = channelItemInfo.getIphCover();
        String filePath = PathUtil.getLocalCoverPath(channelItemInfo.getId());
        // 判断文件是否已存在
        File file = new File(filePath);
        // All four conditions must hold. For example, a null path or a URL not starting with http
        // skips the download.
        if ((url != null) && (filePath != null) && (url.startsWith("http")) && (!file.exists())) {
            SimpleFileDownloadTask task = new SimpleFileDownloadTask();
            task.execute(url, filePath);
        }

    }

    /**
     * Pull-to-refresh reloads page 1 from the server only. The loading flag is reset first; the
     * page number restarts only when online results arrive. First-page
     * tasks are cancelled only while one is running; "more" tasks are always cancelled. The new
     * load ends the refresh in its onPostExecute.
     */
    @Override
    public void onRefresh() {
        L.i(TAG, "onRefresh");
        // 重置标志，表示已经加载完毕
        loadingMore = false;
        // A running online "more" load is cancelled below, so its page step is undone here.
        if (onLineMode && rlWaitMore.getVisibility() == View.VISIBLE) {
            nowPage--;
            rlWaitMore.setVisibility(View.GONE);
        }

        // The flag is cleared now because the new first-page load sets it again.
        if (isLoadOnLine) {
            isLoadOnLine = false;
            cancelNpOnlineLoadTask(npOnLineTask);
            cancelRssOnlineLoadTask(rssOnLineTask);
        }
        // The load-more tasks are cancelled whether or not they are running. Both helpers ignore
        // null, and they skip the cancel call for tasks that are already cancelled.
        cancelNpOnlineLoadTask(npOnLineMoreTask);
        cancelRssOnlineLoadTask(rssOnLineMoreTask);
      
        // Refresh always reloads online, even before online mode is set. setOnLineMode runs once
        // that load posts with at least one item.
        if (nowChannel.getResourceType() == 2) {
            L.i(TAG, "now channel is newspaper");
            loadNPChannelContentOnLine();
        } else {
            L.i(TAG, "now channel is rss");
            loadRssChannelContentOnLine();
        }
    }

    /**
     * 取消任务并释放监听
     */
    private void cancelNpOnlineLoadTask(NPChannelContentLoadOnLineTask npOnlineTask) {
        // Cancels the task unless it is already cancelled. It then sets the task's listener to
        // null, detaching the callbacks built in this class from that task.
        if (npOnlineTask != null) {
            if (!npOnlineTask.isCancelled()) {
                npOnlineTask.cancel(true);
            }
            npOnlineTask.setAsyncTaskListener(null);
        }
    }

    /**
     * 取消任务并释放监听
     */
    private void cancelRssOnlineLoadTask(ChannelContentLoadOnLineTask rssOnlineTask) {
        // Works the same way as the newspaper helper and also logs the call.
        if (rssOnlineTask != null) {
            L.i(TAG, "cancelRssOnlineLoadTask");
            if (!rssOnlineTask.isCancelled()) {
                rssOnlineTask.cancel(true);
            }
            rssOnlineTask.setAsyncTaskListener(null);
        }
    }

}
