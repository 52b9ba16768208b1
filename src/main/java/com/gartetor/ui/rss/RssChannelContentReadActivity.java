/*
 * Shows favorited items one per page in a swipeable pager and loads them from the favorites DAO
 * twenty at a time. onCreate must first inflate the views, then build the DAOs and the pager
 * adapter, then start the first load, because each step uses fields set by the step before. Each
 * load task hands over items one at a time to favoriteOnUpdateProgress. That method appends each
 * item to the list shared with the pager adapter and jumps to the item named by the "id" extra.
 * Dragging past the last loaded page fetches the next page when loadingMore is false, and
 * selecting a page records the user as a reader of that item.
 */
package com.gartetor.ui.rss;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssPageInfo;
import com.gartetor.document.RssSiteInfo;
import com.gartetor.logic.FavoriteViewPagerContentLoadTask;
import com.gartetor.logic.RssViewPagerContentLoadTask;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.ui.WebClient;
import com.gartetor.util.ToastManager;
import com.superlib.R;

import java.util.ArrayList;

public class RssChannelContentReadActivity extends DefaultFragmentActivity implements View.OnClickListener, WebClient.WebClientListener, ViewPager.OnPageChangeListener {
    private RssChannelInfo nowChannel;

    private View pbWait;

    private ViewPager viewPager;
    private RssViewPagerFragmentAdapter adapter;
    private View viewPagerLayout;
    /**
     * The same list the pager adapter holds; its size sets the last-page checks in onPageScrolled.
     */
    private ArrayList<RssChannelItemInfo> channelItemList;
    /**
     * 1-based number of the favorites page last requested.
     */
    private int nowPage = 1;

    private SqliteSiteDao siteDao;

    protected String intentId;

    /**
     * Starts true, so no load-more can start before the first page has reported its total.
     */
    protected boolean loadingMore = true;

    private String TAG = RssChannelContentReadActivity.class.getSimpleName();

    /**
     * True while the user is dragging the pager; the edge toasts and load-more fire only then.
     */
    private boolean isSpecial = false;

    private RssViewPagerContentLoadTask moreTask;
    private Context context;

    /**
     * Count of items delivered so far, which equals the adapter index of the next item to be
     * appended.
     */
    private int positionFromFavoriteActivity = 0;
    private SqliteFavoriteDao favoriteDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Id of the favorite the user opened; it is matched against each loaded item.
        intentId = getIntent().getStringExtra("id");
        injectViews();
        setViewPager();
        getFovriteViewPagerInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setViewPager() {
        favoriteDao = SqliteFavoriteDao.getInstance(getApplicationContext(), SaveLoginInfo.getUsername(this));
        // the table the pager's articles are cached in (no channel: uuid "")
        siteDao = SqliteSiteDao.getInstance(getApplicationContext(), "");
        channelItemList = new ArrayList<RssChannelItemInfo>();
        adapter = new RssViewPagerFragmentAdapter(getSupportFragmentManager(), channelItemList);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
    }

    private void getFovriteViewPagerInfo() {
        // 20 favorites per page
        nowPage = (getIntent().getIntExtra("position", 0) - 1) / 20 + 1;
        initFavoriteLoadTask();
    }

    private void initFavoriteLoadTask() {
        FavoriteViewPagerContentLoadTask favriteLoadTask = new FavoriteViewPagerContentLoadTask(this);
        favriteLoadTask.setFavoriteDao(favoriteDao);
        favriteLoadTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
            @Override
            public void onPreExecute() {
                // Shows the spinner and empties the pager before any items arrive.
                pbWait.setVisibility(View.VISIBLE);
                adapter.clear();
            }

            @Override
            public void onUpdateProgress(Object obj) {
                favoriteOnUpdateProgress(obj);
            }

            @Override
            public void onPostExecute(Object obj) {
                RssPageInfo pageInfo = (RssPageInfo) obj;
                // run() is called directly, so the 500 ms sleep happens on the calling thread,
                // before the spinner is hidden and before loadingMore is set.
                new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(500);
                        pbWait.setVisibility(View.GONE);
                    }
                }.run();
                // The last-article toast only fires while loadingMore is true. That holds when
                // no further page exists or one is being fetched.
                if (pageInfo.getTotalPage() > nowPage) {
                    loadingMore = false;
                }
            }

        });
        favriteLoadTask.setPageNo(nowPage);
        favriteLoadTask.execute();
    }

    private void injectViews() {
        viewPagerLayout = LayoutInflater.from(this).inflate(R.layout.rss_channel_content_viewpager, null);
        setContentView(viewPagerLayout);
        viewPager = (ViewPager) viewPagerLayout.findViewById(R.id.vpReadContent);
        pbWait = viewPagerLayout.findViewById(R.id.pbWait);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onOverridUrlLoading(WebView view, String url) {
        view.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 1 and 2 are ViewPager's dragging and settling states. The idle state leaves the flag
        // unchanged, so it stays false after a finished swipe until the next drag starts.
        if (state == 1) {
            isSpecial = true;
        } else if (state == 2) {
            isSpecial = false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A zero pixel offset at position 0 while dragging means the user is pulling against the
        // first page.
        if (position == 0 && positionOffsetPixels == 0 && isSpecial) {
            ToastManager.showTextToast(this, getString(R.string.message_fisrt_article));
        } else if (position == channelItemList.size() - 1 && positionOffsetPixels == 0 && loadingMore && isSpecial) {
            ToastManager.showTextToast(context, R.string.message_last_article);
        } else if (position == channelItemList.size() - 1 && positionOffsetPixels == 0 && !loadingMore && isSpecial) {
            // loadingMore is set before the task starts, so the repeated scroll callbacks for the
            // same drag do not launch more loads for that page.
            loadingMore = true;
            loadMoreFavoriteChannels();
        }
    }

    private void loadMoreFavoriteChannels() {
        // nowPage is raised before the request, so the task and the total-page check in
        // onPostExecute both use the new page number.
        nowPage++;
        FavoriteViewPagerContentLoadTask moreTask = new FavoriteViewPagerContentLoadTask(this);
        // This listener has no onPreExecute, so the pager is not cleared and the new items are
        // appended after the loaded ones.
        moreTask.setAsyncTaskListener(new AsyncTaskListenerImpl() {
            @Override
            public void onUpdateProgress(Object obj) {
                favoriteOnUpdateProgress(obj);
            }

            @Override
            public void onPostExecute(Object obj) {
                if (((RssPageInfo) obj).getTotalPage() > nowPage) {
                    loadingMore = false;
                }
            }
        });
        moreTask.setFavoriteDao(favoriteDao);
        moreTask.setPageNo(nowPage);
        moreTask.execute();

    }

    @Override
    public void onPageSelected(int item) {
        String username = SaveLoginInfo.getUsername(context);
        String itemId = channelItemList.get(item).getId();
        // Marks the selected item as read only when its site record exists and the current user is
        // not yet in its readers string. This is what greys the item's title in the channel list.
        RssSiteInfo siteInfo = siteDao == null ? null : siteDao.getSiteInfo(itemId);
        if (siteInfo != null && (siteInfo.getAlreadyReadedUsers() == null
                || !siteInfo.getAlreadyReadedUsers().contains(username))) {
            siteDao.updateReadUsers(itemId, username);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

    }

    @Override
    public void onBackPressed() {
        finish();
        // overridePendingTransition called right after finish sets the exit animation for this
        // close.
        overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
    }

    private void favoriteOnUpdateProgress(Object obj) {
        RssChannelItemInfo channelItemInfo = (RssChannelItemInfo) obj;
        // The pager adapter's add does not notify, so notifyDataSetChanged must follow it.
        // ViewPager requires this whenever the count changes, and setCurrentItem needs the new
        // count to reach the appended index.
        adapter.add(channelItemInfo);
        adapter.notifyDataSetChanged();
        // jump to the item that was opened from the favorites list
        if (channelItemInfo.getId().equals(intentId)) {
            viewPager.setCurrentItem(positionFromFavoriteActivity);
        }
        positionFromFavoriteActivity++;
    }
}
