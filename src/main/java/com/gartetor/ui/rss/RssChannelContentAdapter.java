/*
 * Binds RSS channel items to list rows and picks one of four row styles from each item's resource
 * type. Items live in a list shared with the caller, and clear, add and addAll change that list in
 * place and then refresh the list view. Each row's child views are cached in a ViewHolder when the
 * row is first inflated and reused after that. For this reason every branch of getView sets
 * visibility and text again, so a recycled row does not keep the last item's state. If a site DAO
 * has been given through setSiteDao, titles the logged-in user has already read are greyed.
 * setCurChannelTitle supplies fallback text for articles without a usable abstract.
 */
package com.gartetor.ui.rss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.core.util.StringUtil;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssSiteInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.util.DisplayUtil;
import com.superlib.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RssChannelContentAdapter extends BaseAdapter {
    private final String TAG = RssChannelContentAdapter.class.getSimpleName();
    private Context context;

    /**
     * Holds the caller's list by reference, so the adapter's mutators edit it directly and the
     * caller sees the same contents.
     */
    private List<RssChannelItemInfo> channelItemList;
    private LayoutInflater layoutInflater;
    private int layoutId;

    /**
     * Singleton source of locally stored bitmaps, looked up by item id.
     */
    private ImageCache imgCache;
    /**
     * Optional; while it is null, getView skips the read lookup and every title is black.
     */
    private SqliteSiteDao siteDao;

    /**
     * Shown in the abstract slot of article rows whose own abstract is too short; a null or empty
     * value hides that slot instead.
     */
    private String channelTitle;

    /**
     * The layout must contain every id that getView looks up, and ivRssContentImg must sit in a
     * RelativeLayout because its layout params are cast to that type.
     */
    public RssChannelContentAdapter(Context context, List<RssChannelItemInfo> channelList, int layoutId) {
        this.context = context;
        channelItemList = channelList;
        this.layoutId = layoutId;
        layoutInflater = LayoutInflater.from(context);
        imgCache = ImageCache.getInstance();
    }

    public RssChannelContentAdapter(Context context, List<RssChannelItemInfo> channelList) {
        this(context, channelList, R.layout.rss_channel_content_item);
    }

    /**
     * Each mutator calls notifyDataSetChanged so the list re-reads getCount and redraws the
     * visible rows.
     */
    public void clear() {
        channelItemList.clear();
        notifyDataSetChanged();
    }

    public void add(RssChannelItemInfo channelInfo) {
        channelItemList.add(channelInfo);
        notifyDataSetChanged();
    }

    public void addAll(List<RssChannelItemInfo> channelInfoList) {
        channelItemList.addAll(channelInfoList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channelItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return channelItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are looked up only when a new row is inflated; a recycled row carries its
        // ViewHolder in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(layoutId, null);
            viewHolder.ivCover = (ImageView) convertView.findViewById(R.id.ivCover);
            viewHolder.ivContent = (ImageView) convertView.findViewById(R.id.ivRssContentImg);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvRssContentTitle);
            viewHolder.tvAbstract = (TextView) convertView.findViewById(R.id.tvRssContentAbstract);
            viewHolder.tvTimeAndFrom = (TextView) convertView.findViewById(R.id.tvRssContentTimeAndFrom);
            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) viewHolder.ivContent.getLayoutParams();
            // The content image takes two sevenths of the screen width, with integer division: on
            // a 1080 px screen, 1080 * 2 / 7 = 308 px. This runs once per inflated row, and
            // recycled rows keep these params.
            lps.width = DisplayUtil.getScreenWidthInPx(context) * 2 / 7;
            viewHolder.ivContent.setLayoutParams(lps);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        RssChannelItemInfo channelItemInfo = channelItemList.get(position);
        // 11: book, 12: journal, 13: newspaper
        if (channelItemInfo.getResourceType() == 11) {
            viewHolder.tvTitle.setSingleLine();
            viewHolder.tvTitle.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.ivContent.setVisibility(View.GONE);
            viewHolder.ivCover.setImageResource(R.drawable.iv_favorite_book);
            viewHolder.ivCover.setVisibility(View.VISIBLE);
            viewHolder.tvAbstract.setVisibility(View.GONE);
            if (!StringUtil.isEmpty(channelItemInfo.getAuthor())) {
                viewHolder.tvTimeAndFrom.setVisibility(View.VISIBLE);
                viewHolder.tvTimeAndFrom.setText(channelItemInfo.getAuthor());
            } else {
                viewHolder.tvTimeAndFrom.setVisibility(View.GONE);
            }
        } else if (channelItemInfo.getResourceType() == 12) {
            viewHolder.tvTitle.setSingleLine();
            viewHolder.tvTitle.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.ivContent.setVisibility(View.GONE);
            viewHolder.ivCover.setImageResource(R.drawable.iv_favorite_jour);
            viewHolder.ivCover.setVisibility(View.VISIBLE);
            viewHolder.tvAbstract.setVisibility(View.GONE);
            viewHolder.tvTimeAndFrom.setText(channelItemInfo.getAuthor());
            viewHolder.tvTimeAndFrom.setVisibility(View.VISIBLE);
        } else if (channelItemInfo.getResourceType() == 13) {
            viewHolder.tvTitle.setSingleLine();
            viewHolder.tvTitle.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.ivContent.setVisibility(View.GONE);
            viewHolder.ivCover.setImageResource(R.drawable.iv_favorite_np);
            viewHolder.ivCover.setVisibility(View.VISIBLE);
            viewHolder.tvAbstract.setVisibility(View.GONE);
            viewHolder.tvTimeAndFrom.setText(channelItemInfo.getPubDate());
            viewHolder.tvTimeAndFrom.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvTitle.setMaxLines(2);
            viewHolder.tvTitle.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.ivCover.setVisibility(View.GONE);
            // The image comes only from the local cache. With no cached bitmap the image view is
            // hidden, so a recycled row does not show the previous item's picture.
            Bitmap bmp = imgCache.getLocalImgByRssId(channelItemInfo.getId());
            if (bmp != null) {
                viewHolder.ivContent.setImageBitmap(bmp);
                viewHolder.ivContent.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivContent.setVisibility(View.GONE);
            }
            String description = channelItemInfo.getDescription();
            Spanned sp = null;
            if (description != null && !description.equals("")) {
                // Renders the HTML description to styled text, so markup tags do not count toward
                // the length tested below.
                sp = Html.fromHtml(description);
            }
            String timeStr = channelItemInfo.getPubDate();
            if (timeStr != null && !timeStr.equals("")) {
                viewHolder.tvTimeAndFrom.setText(timeStr);
                viewHolder.tvTimeAndFrom.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvTimeAndFrom.setVisibility(View.GONE);
            }
            // An abstract needs more than three characters of rendered text, otherwise the channel
            // title stands in for it. For example, a description that renders to "ok" (2
            // characters) shows the channel title instead.
            if (sp != null && sp.length() > 3) {
                viewHolder.tvAbstract.setText(sp);
                viewHolder.tvAbstract.setVisibility(View.VISIBLE);
            } else {
                viewHolder.readed = false;
                if (!StringUtil.isEmpty(channelTitle)) {
                    viewHolder.tvAbstract.setText(channelTitle);
                    viewHolder.tvAbstract.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvAbstract.setVisibility(View.GONE);
                }
            }
        }
        // The title text is set for every type, after the branch-specific line count and ellipsis
        // settings.
        viewHolder.tvTitle.setText(channelItemInfo.getTitle());
        String alreadyReadedUsers = null;
        // Read state comes from the site record whose id matches the item. With no DAO or no
        // record, the title stays black.
        if (siteDao != null) {
            RssSiteInfo siteInfo = siteDao.getSiteInfo(channelItemInfo.getId());
            if (siteInfo != null) {
                alreadyReadedUsers = siteInfo.getAlreadyReadedUsers();
            }
        }
        // A substring test of the stored readers string against the current username. The read
        // activity's onPageSelected adds readers through updateReadUsers.
        if (alreadyReadedUsers != null && alreadyReadedUsers.contains(SaveLoginInfo.getUsername(context))) {
            viewHolder.tvTitle.setTextColor(Color.GRAY);
        } else {
            viewHolder.tvTitle.setTextColor(Color.BLACK);
        }
        return convertView;
    }

    /**
     * Picks the parse pattern by resource type: type 2 uses a dotted date with no time, and every
     * other type uses a dashed date with hours and minutes. It then hands off to getDateString for
     * a relative label.
     */
    private String timeUptoNow(RssChannelItemInfo channelItemInfo) {
        SimpleDateFormat df;
        if (channelItemInfo.getResourceType() == 2) {
            df = new SimpleDateFormat("yyy.MM.dd");
        } else {
            df = new SimpleDateFormat("yyy-MM-dd HH:mm");
        }
        return getDateString(channelItemInfo.getPubDate(), df);
    }

    /**
     * Parses dateStr and expresses its age in the largest whole unit: days if over a day, hours if
     * over an hour, minutes if over a minute, otherwise the just-now label. Example: an age of
     * 90,000,000 ms is above 86,400,000, and 90,000,000 / 86,400,000 = 1 day. A future date has a
     * negative age and falls through to the just-now label. An unparsable string leaves s null, so
     * the method returns null.
     */
    private String getDateString(String dateStr, DateFormat df) {
        Date date;
        long dateMillis;
        long curMillis;
        long duration;
        String s = null;
        try {
            date = df.parse(dateStr);
            Calendar time = Calendar.getInstance();
            time.setTime(date);
            dateMillis = time.getTimeInMillis();
            curMillis = System.currentTimeMillis();
            duration = curMillis - dateMillis;
            s = duration > 24 * 60 * 60 * 1000 ? duration / (24 * 60 * 60 * 1000) + "天前"
                    : duration > 60 * 60 * 1000 ? duration / (60 * 60 * 1000) + "小时前"
                    : duration > 60 * 1000 ? duration / (60 * 1000) + "分钟前" : "刚刚";
        } catch (ParseException e) {

        }
        return s;
    }

    /**
     * Per-row cache of child views, stored as the row view's tag.
     */
    public class ViewHolder {
        public ImageView ivContent;
        public ImageView ivCover;
        public TextView tvTitle;
        public TextView tvAbstract;
        public TextView tvTimeAndFrom;
        public boolean readed = false;
    }

    /**
     * Turns on read-state greying; it applies from the next getView calls onward.
     */
    public void setSiteDao(SqliteSiteDao siteDao) {
        this.siteDao = siteDao;
    }

    public void setCurChannelTitle(String channel) {
        channelTitle = channel;
    }

    /**
     * Every row, whatever its type, can be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
