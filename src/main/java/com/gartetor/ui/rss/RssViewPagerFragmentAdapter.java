/*
 * Supplies one fragment per favorite item to a ViewPager and chooses a book detail, journal detail
 * or RSS article fragment by resource type. The item list is shared by reference with the activity
 * that creates the adapter. clear, add and addAll change it without notifying, so callers must
 * call notifyDataSetChanged themselves. setPrimaryItem tracks which fragment is showing, and
 * getPrimaryFragment exposes it.
 */
package com.gartetor.ui.rss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.ui.BookDetailActivity;
import com.gartetor.scholarship.ui.JournalDetailActivity;
import com.gartetor.util.L;

import java.util.ArrayList;
import java.util.List;

public class RssViewPagerFragmentAdapter extends FragmentStatePagerAdapter {
    private Fragment mPrimaryFragment;
    private static final String TAG = RssViewPagerFragmentAdapter.class.getSimpleName();
    private ArrayList<RssChannelItemInfo> channelItemList;
    /**
     * Channel uuid passed to every article fragment; it stays empty unless setChannelUuid is
     * called.
     */
    private String uuid = "";

    public RssViewPagerFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public RssViewPagerFragmentAdapter(FragmentManager fm, ArrayList<RssChannelItemInfo> channelItemList) {
        super(fm);
        this.channelItemList = channelItemList;
    }

    /**
     * The state pager adapter calls this only when it has no live or saved fragment for the
     * position, so each call builds a fresh fragment with its own arguments.
     */
    @Override
    public Fragment getItem(int position) {
        RssChannelItemInfo channelItemInfo = channelItemList.get(position);
        Fragment fragment = null;
        // 11: book, 12: journal
        if (channelItemInfo.getResourceType() == 11) {
            // Book items get a bundle with TYPE set to 3, the converted search result, and the
            // item's id and article text.
            Bundle bundle = new Bundle();
            SearchResultInfo searchResultInfo = ClassBridge.RssChannelItemInfo2SearchResultInfo(channelItemInfo);
            bundle.putInt(BookDetailActivity.TYPE, 3);
            bundle.putParcelable(BookDetailActivity.SEARCH_RESULT_INFO, searchResultInfo);
            bundle.putString(BookDetailActivity.DX_NUMBER, channelItemInfo.getId());
            bundle.putString(BookDetailActivity.D, channelItemInfo.getArticle());
            fragment = BookDetailActivity.BookDetailFragment.newInstance(bundle);
        } else if (channelItemInfo.getResourceType() == 12) {
            // For journal items, the arguments are attached before the fragment is returned, and
            // the bundle marks it as opened from favorites.
            fragment = new JournalDetailActivity.JournalDetailFragment();
            SearchResultInfo searchResultInfo = ClassBridge.RssChannelItemInfo2SearchResultInfo(channelItemInfo);
            Bundle bundle = new Bundle();
            bundle.putParcelable("searchResultInfo", searchResultInfo);
            bundle.putBoolean("isFromFavorite", true);
            fragment.setArguments(bundle);
        } else {
            // Every other type, including 13, opens as an article fragment that is given its pager
            // position.
            fragment = RssArticleFragment.newInstance(uuid, position, channelItemInfo);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return channelItemList.size();
    }

    public void clear() {
        channelItemList.clear();
    }

    public void add(RssChannelItemInfo channelItemInfo) {
        channelItemList.add(channelItemInfo);
    }

    public void addAll(List<RssChannelItemInfo> tempChannelList) {
        channelItemList.addAll(tempChannelList);
    }

    /*
     * Remembers the current primary fragment and resets the font size
     * when a different article page becomes primary.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this on every layout pass, so the identity check limits the font reset
        // to the moment the primary page actually changes.
        super.setPrimaryItem(container, position, object);
        Fragment fragment = (Fragment) object;
        if (mPrimaryFragment != fragment) {
            L.i(TAG, "setPrimaryItem:" + position);
            mPrimaryFragment = fragment;
            if (mPrimaryFragment instanceof RssArticleFragment) {
                ((RssArticleFragment) mPrimaryFragment).resetFontSize();
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    /**
     * Null until the pager has set a primary item.
     */
    public Fragment getPrimaryFragment() {
        return mPrimaryFragment;
    }

    /**
     * Affects only article fragments created after this call; existing ones keep the uuid they
     * were built with.
     */
    public void setChannelUuid(String uuid) {
        this.uuid = uuid;
    }

}
