/*
 * Feeds a scrolling pager of subscription tiles from a list of RssChannelInfo, where a null entry
 * stands for the "add" tile. getView recycles item views through a ViewHolder kept in the view
 * tag. It then sends each non-null channel through setChannelView to one of three renderers: fixed
 * channel, web app or RSS. The editMode flag, set from outside, decides which delete buttons show
 * and whether a trailing null is counted. Delete clicks remove the channel from the shared list,
 * delete its row through the optional DAO, and then tell the optional OnItemDeleteListener.
 */
package com.gartetor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.MyStyle;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.util.BitmapUtil;
import com.gartetor.util.DisplayUtil;
import com.gartetor.widget.ScrollPagerAdapter;
import com.superlib.R;

import java.util.List;

public class SubscriptionScrollPagerAdapter extends ScrollPagerAdapter {

	private Context 			context;
	private List<RssChannelInfo> channelList;
	private LayoutInflater 		layoutInflater;
	private int 				coverImgWidthInPx = 0;
	private int 				coverImgHeightInPx = 0;
	private int 				layoutId;
	private ImageCache 			imgCache;
	private boolean 			editMode = false;
	private boolean 			canDelete = true;

	private SqliteCollectionsDao collectionsDao;

	private OnItemDeleteListener onItemDeleteListener;

	public SubscriptionScrollPagerAdapter(Context context,
			List<RssChannelInfo> channelList) {

		this(context, channelList, R.layout.subscription_content_item);
	}

	public SubscriptionScrollPagerAdapter(Context context,
			List<RssChannelInfo> channelList, int layoutId) {

		this.context = context;
		this.channelList = channelList;
		this.layoutId = layoutId;
		this.layoutInflater = LayoutInflater.from(context);
		this.imgCache = ImageCache.getInstance();
	}

	@Override
	public int getCount() {
		// In edit mode a trailing null (the add tile) is hidden, so with 5 entries whose last is
		// null the pager shows 4 items. Outside edit mode, or without a trailing null, every entry
		// is counted.
		if (editMode && channelList.size() > 0
				&& channelList.get(channelList.size() - 1) == null) {
			return channelList.size() - 1;
		}
		return channelList.size();
	}

	@Override
	public int getDataCount() {
		// Assumes the list always ends with one add placeholder; a 5-entry list reports 4 data
		// items, and an empty list reports -1.
		return channelList.size() - 1;
	}

	@Override
	public void exchange(int startPosition, int endPosition) {
		// Moves the entry rather than swapping it: removing index 1 and inserting at 3 shifts the
		// entries that were at 2 and 3 down by one.
		RssChannelInfo channel = channelList.remove(startPosition);
		channelList.add(endPosition, channel);
	}

	@Override
	public View getView(int position, View convertView, final boolean isCurScreen) {
		ViewHolder			viewHolder = null;
		
		// Each view is inflated once and its subviews are looked up once; recycled views get their
		// holder back from the tag, so every branch below must reset each subview it relies on.
		if (convertView == null) {
			convertView = layoutInflater.inflate(layoutId, null);
			
			viewHolder = new ViewHolder();
			viewHolder.vContainer = convertView.findViewById(R.id.vContainer);
			viewHolder.ivCover = (ImageView) convertView.findViewById(R.id.ivSubscriptionItemCover);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvSubscriptionItemTitle);
			viewHolder.vAddNotice = convertView.findViewById(R.id.llSubscriptionAddNotice);
			viewHolder.ibtnDelete = (ImageButton) convertView.findViewById(R.id.ibtnSubscriptionDelete);
			viewHolder.ivAdd = (ImageView) convertView.findViewById(R.id.ivSubscriptionItemAdd);
			viewHolder.ivTag = (ImageView) convertView.findViewById(R.id.ivSubscriptionItemTag);
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final RssChannelInfo channelInfo = channelList.get(position);
		// A null entry draws the add tile only outside edit mode; in edit mode nothing is rebound,
		// but getCount normally keeps a trailing null from being requested then.
		if (channelInfo == null && !editMode) {
			viewHolder.vContainer.setBackgroundResource(R.drawable.grid_add_bg_xml);
			viewHolder.ivCover.setImageBitmap(null);
			viewHolder.tvTitle.setText("");
			viewHolder.tvTitle.setBackgroundResource(0);
			viewHolder.vAddNotice.setVisibility(View.VISIBLE);
			viewHolder.ivAdd.setImageResource(R.drawable.grid_add_icon);
			viewHolder.ibtnDelete.setVisibility(View.GONE);
			viewHolder.ivTag.setImageDrawable(null);
		}
		else if (channelInfo != null) {
			setChannelView(isCurScreen, viewHolder, channelInfo);
		}

		// The listener captures this binding's channel and position, so the position passed to
		// onDelete is the one the view was bound with, not a fresh lookup.
		viewHolder.ibtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Ignores further delete clicks for 500 ms after one is handled, so a quick double
				// tap cannot remove two channels.
				if (canDelete) {
					canDelete = false;
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							canDelete = true;
						}
					}, 500);

					// The entry is removed from the shared list before the DAO and listener run,
					// so the listener sees the list already without this channel.
					channelList.remove(channelInfo);
					if (collectionsDao != null) {
						// The stored row is keyed by channel uuid together with the saved school
						// id and user name.
						int schoolId = SaveLoginInfo.getSchoolId(context);
						String userName = SaveLoginInfo.getUsername(context);
						collectionsDao.delete(channelInfo.getUuid(), schoolId, userName);
					}
					if (onItemDeleteListener != null) {
						onItemDeleteListener.onDelete(channelInfo, position);
					}
				}
			}
		});

		convertView.setOnTouchListener(new View.OnTouchListener() {
			private Drawable drawable;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				View v = viewHolder.tvTitle;
				// On press the title background turns half-transparent black, and is put back
				// either 500 ms later or on release or cancel, whichever comes first.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					drawable = v.getBackground();
					v.setBackgroundColor(0x80000000);
					v.postDelayed(new ChangeViewBackgroundTask(v, drawable), 500);
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundDrawable(drawable);
					drawable = null;
				}
				// Returning false leaves the event unconsumed, so clicks and long presses on the
				// tile still work.
				return false;
			}
		});

		return convertView;
	}
	
	protected void setChannelView(boolean isCurScreen, ViewHolder viewHolder, final RssChannelInfo channelInfo) {
		// Fixed channels are matched by uuid against string resources before the resource type is
		// checked, so they keep their bundled icons whatever their type.
		if(channelInfo.getUuid().equals(context.getString(R.string.site_id_my_bookshelf))) {
			setFixedChannelView(viewHolder, channelInfo, R.drawable.channel_my_bookshelf);
		}
		else if(channelInfo.getUuid().equals(context.getString(R.string.site_id_tittle_video))) {
			setFixedChannelView(viewHolder, channelInfo, R.drawable.channel_tittle_video);
		}
		else if(channelInfo.getResourceType() == 10 || channelInfo.getResourceType() == 0) {
			setWebAppView(isCurScreen, viewHolder, channelInfo);
		}
		else {
			setRssView(isCurScreen, viewHolder, channelInfo);
		}
	}
	
	public void setRssView(boolean isCurScreen, ViewHolder viewHolder, final RssChannelInfo channelInfo) {
		Bitmap bmp = null;
		// Covers are loaded only for the current screen; off-screen tiles keep the default icon
		// until they are rebound with isCurScreen true.
		if (isCurScreen) {
			bmp = loadImage(channelInfo.getUuid());
		}
		viewHolder.tvTitle.setText(channelInfo.getChannel());

		if (bmp == null) {
			setCoverLayoutParams(viewHolder);
			viewHolder.vContainer.setBackgroundResource(MyStyle.getColorResId());
			viewHolder.ivCover.setImageResource(R.drawable.channel_rss_nomal_icon);
			viewHolder.tvTitle.setBackgroundResource(0);
		}
		else {
			// A real cover fills the whole tile with centre crop, which replaces the small centred
			// layout; other renderers therefore call setCoverLayoutParams again when they reuse
			// this view.
			viewHolder.ivCover.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			viewHolder.ivCover.setPadding(0, 0, 0, 0);
			viewHolder.ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.vContainer.setBackgroundResource(R.color.trans);
			viewHolder.ivCover.setImageBitmap(bmp);
			viewHolder.tvTitle.setBackgroundResource(R.drawable.gradient_black_bg_xml);
		}
		viewHolder.vAddNotice.setVisibility(View.GONE);

		// Unlike web apps and fixed channels, RSS tiles offer delete in edit mode whatever their
		// focus value.
		if (editMode) {
			viewHolder.ibtnDelete.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.ibtnDelete.setVisibility(View.GONE);
		}
	}
	
	public void setWebAppView(boolean isCurScreen, ViewHolder viewHolder, final RssChannelInfo channelInfo) {
		setCoverLayoutParams(viewHolder);

		Bitmap bmp = null;
		if (isCurScreen) {
			bmp = loadImage(channelInfo.getUuid());
		}
		if (bmp != null) {
			viewHolder.ivCover.setImageBitmap(bmp);
		}
		else {
			viewHolder.ivCover.setImageResource(R.drawable.channel_webapp_default);
		}

		viewHolder.tvTitle.setText(channelInfo.getChannel());
		viewHolder.tvTitle.setBackgroundResource(0);
		// An available value of 1 gets the theme colour; anything else greys the tile with a
		// half-transparent grey.
		if(channelInfo.getAvailable() == 1){
			viewHolder.vContainer.setBackgroundResource(MyStyle.getColorResId());
		}
		else {
			viewHolder.vContainer.setBackgroundColor(Color.argb(0x80, 0xa7, 0xa7, 0xa7));
		}
		viewHolder.vAddNotice.setVisibility(View.GONE);
		viewHolder.ibtnDelete.setVisibility(View.GONE);
		viewHolder.ivTag.setImageDrawable(null);

		// Delete shows only in edit mode and only when focus is 0, so focused web apps cannot be
		// removed.
		if (editMode && channelInfo.getFocus() == 0) {
			viewHolder.ibtnDelete.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.ibtnDelete.setVisibility(View.GONE);
		}
	}

	public void setCoverLayoutParams(ViewHolder viewHolder) {
		// Gives the cover a 48×68 dp box centred in the tile, with 20 dp bottom padding that keeps
		// the icon clear of the title, stretched by FIT_XY.
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(DisplayUtil.dp2px(context, 48) , DisplayUtil.dp2px(context, 68));
		lps.addRule(RelativeLayout.CENTER_IN_PARENT);
		viewHolder.ivCover.setPadding(0, 0, 0, DisplayUtil.dp2px(context, 20));
		viewHolder.ivCover.setLayoutParams(lps);
		viewHolder.ivCover.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	@Override
	public void releaseViewResources(int position, View convertView) {
		// Drops the cover of a page that leaves view and resets its background to the theme
		// colour. Channels whose uuid starts with the fixed-site prefix are skipped, since their
		// icons come from resources.
		if (convertView != null) {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			RssChannelInfo channelInfo = channelList.get(position);
			if (channelInfo != null && !channelInfo.getUuid().startsWith(context.getString(R.string.fixed_site_id_header))) {
				viewHolder.ivCover.setImageDrawable(null);
				viewHolder.vContainer.setBackgroundResource(MyStyle.getColorResId());
			}
		}
	}
	
	public void setFixedChannelView(ViewHolder viewHolder, final RssChannelInfo channelInfo, int imageResId) {
		setCoverLayoutParams(viewHolder);
		if(channelInfo.getAvailable() == 1){
			viewHolder.vContainer.setBackgroundResource(MyStyle.getColorResId());
		}
		else {
			viewHolder.vContainer.setBackgroundColor(Color.argb(0x80, 0xa7, 0xa7, 0xa7));
		}
		viewHolder.ivCover.setImageResource(imageResId);
		viewHolder.tvTitle.setText(channelInfo.getChannel());
		viewHolder.tvTitle.setBackgroundResource(0);
		viewHolder.vAddNotice.setVisibility(View.GONE);
		if (editMode && channelInfo.getFocus() == 0) {
			viewHolder.ibtnDelete.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.ibtnDelete.setVisibility(View.GONE);
		}
		viewHolder.ivTag.setImageDrawable(null);
	}

	private Bitmap loadImage(String id) {
		// Checks the memory cache first, then decodes the cover file stored for this id, and
		// caches it only if decoding succeeds, so a missing file is read again on every call.
		Bitmap  bmp = imgCache.get(id);
		if (bmp == null) {
			String imgPath = PathUtil.getLocalSiteCoverPath(id);
			bmp = BitmapUtil.getLocalBitmap(imgPath);
			if (bmp != null) {
				imgCache.put(id, bmp);
			}
		}
		return bmp;
	}

	public void setCoverImgWidth(int width) {
		this.coverImgWidthInPx = width;
	}

	public void setCoverImgHeight(int height) {
		this.coverImgHeightInPx = height;
	}

	public void setCoverImgPadding(int paddingPx) {

	}

	@Override
	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setCollectionsDao(SqliteCollectionsDao collectionsDao) {
		this.collectionsDao = collectionsDao;
	}

	public void setOnItemDeleteListener(OnItemDeleteListener onItemDeleteListener) {
		this.onItemDeleteListener = onItemDeleteListener;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	class ChangeViewBackgroundTask implements Runnable {

		private View view;
		private Drawable bgDrawable;

		public ChangeViewBackgroundTask(View view, Drawable bgDrawable) {
			this.view = view;
			this.bgDrawable = bgDrawable;
		}

		@Override
		public void run() {
			// Clears its references once run, so a delayed task does not keep the view or drawable
			// alive.
			view.setBackgroundDrawable(bgDrawable);
			view = null;
			bgDrawable = null;
		}
	}

	protected class ViewHolder {
		public View vContainer;
		public ImageView			ivCover;
		public TextView				tvTitle;
		public	View				vAddNotice;
		public ImageButton			ibtnDelete;
		public ImageView			ivAdd;
		public ImageView			ivTag;
	}

	public interface OnItemDeleteListener {
		void onDelete(RssChannelInfo channelInfo, int position);
	}
}
