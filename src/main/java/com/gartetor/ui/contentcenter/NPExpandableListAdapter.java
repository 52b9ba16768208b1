/*
 * Feeds an expandable list where each group is an area from areaList and its children are the
 * channels stored in childChannel under that area's id. Every lookup goes from group position to
 * area, to area id, to the map entry. Group rows are built in code; child rows are inflated and
 * show a cover, a title and an add state, where 2 shows "added", 1 shows "adding" and any other
 * value shows the add button. Tapping add runs AddSubscriptionTask with the injected DAO and, when
 * it finishes, marks the channel added, saves the current time as the subscription version and
 * notifies the optional SubscriptionListener.
 */
package com.gartetor.ui.contentcenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.NPAreaInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.logic.AddSubscriptionTask;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.util.DisplayUtil;
import com.gartetor.util.StatWrapper;
import com.superlib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NPExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Keyed by area id, not by group position.
	 */
	private Map<Integer, List<RssChannelInfo>> childChannel;
	private ArrayList<NPAreaInfo> areaList;
	private boolean isAdded;
	private SqliteCollectionsDao collectionsDao;
	/**
	 * Returned for areas with no map entry, so they report no children.
	 */
	private List<RssChannelInfo> emptyChannel = new ArrayList<RssChannelInfo>();
	private NPChannelAdapter.SubscriptionListener onAddSubscriptionListener;
	private ImageCache imgCache;

	public NPExpandableListAdapter(Context context, ArrayList<NPAreaInfo> areaList, Map<Integer, List<RssChannelInfo>> npChannelList) {
		this.context = context;
		this.areaList = areaList;
		this.childChannel = npChannelList;
		imgCache = ImageCache.getInstance();
	}

	@Override
	public int getGroupCount() {
		return areaList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Goes through getGroup so a missing area counts 0; for example an area id 5 absent from
		// the map yields emptyChannel and 0.
		return ((List<RssChannelInfo>)getGroup(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.childChannel.get(getChildGroupKey(groupPosition))!=null?this.childChannel.get(getChildGroupKey(groupPosition)):this.emptyChannel;
	}

	private int getChildGroupKey(int groupPosition) {
		return areaList.get(groupPosition).getAreaId();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The list widget asks only for positions below getChildrenCount, so a child exists only
		// when the area has a map entry.
		return childChannel.get(getChildGroupKey(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return getChildGroupKey(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The uuid is parsed with Long.valueOf, so it must be a decimal number or
		// NumberFormatException is thrown.
		return Long.valueOf(childChannel.get(getChildGroupKey(groupPosition)).get(childPosition).getUuid());
	}

	@Override
	public boolean hasStableIds() {
		// Group ids are area ids and child ids are the numeric uuids, both tied to the data rather
		// than to positions.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
        	GroupViewHolder goupViewHolder;
        	if(convertView == null){
        		goupViewHolder=getGenericView();
        	}
        	else {
        		// Reuses the holder that getGenericView stored as the row's tag.
        		goupViewHolder=(GroupViewHolder) convertView.getTag();
        	}
        goupViewHolder.textView.setText(areaList.get(groupPosition).getAreaName());
        if (isExpanded) {
        	childChannel.get(getChildGroupKey(groupPosition));
        }
        else {//不展开时
        	goupViewHolder.textView.setBackgroundResource(0);
		}
        return goupViewHolder.relativeLayout;
	}

	private class GroupViewHolder {
		public RelativeLayout relativeLayout;
		public TextView textView;
	}
	private class ViewHolder{
		public ImageView ivCover;
		public TextView tvTitle;
		public ImageButton ibtnAdd;
		public TextView tvAdded;
		public LinearLayout vlLine;
	}

    /**
     * Builds a 52dp group row with the name at left, a hidden 50px progress bar and a 22px arrow
     * at right, and tags the holder on the row so getGroupView can reuse it.
     */
    public GroupViewHolder getGenericView() {
    	GroupViewHolder GroupViewHolderTag = new GroupViewHolder();
    	RelativeLayout relativeLayout = new RelativeLayout(this.context);
        int LIST_ITEM_HEIGHT = DisplayUtil.dp2px(context,52);
        AbsListView.LayoutParams itemLayout = new AbsListView.LayoutParams
                (ViewGroup.LayoutParams.FILL_PARENT, LIST_ITEM_HEIGHT);
        relativeLayout.setLayoutParams(itemLayout);
        GroupViewHolderTag.relativeLayout = relativeLayout;

        TextView cityNameTextView= new TextView(this.context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, LIST_ITEM_HEIGHT);
        lp.leftMargin=20;
    	cityNameTextView.setLayoutParams(lp);
    	cityNameTextView.setTextSize(18);
    	cityNameTextView.setTextColor(Color.BLACK);
    	cityNameTextView.setPadding(10,0,10,0);
    	cityNameTextView.setGravity(Gravity.CENTER_VERTICAL);
    	GroupViewHolderTag.textView = cityNameTextView;

    	relativeLayout.addView(cityNameTextView);

    	ProgressBar progressBar = new ProgressBar(this.context);
        RelativeLayout.LayoutParams proLP = new RelativeLayout.LayoutParams(
        		50, 50);
        proLP.rightMargin = 80;
        proLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        proLP.addRule(RelativeLayout.CENTER_VERTICAL);
        progressBar.setLayoutParams(proLP);
    	relativeLayout.addView(progressBar);
    	progressBar.setVisibility(View.GONE);

        ImageView rightArray = new ImageView(this.context);
    	rightArray.setImageResource(R.drawable.right_arrow);
        RelativeLayout.LayoutParams ivLP = new RelativeLayout.LayoutParams(
        		22, 22);
        ivLP.rightMargin = 30;
        ivLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ivLP.addRule(RelativeLayout.CENTER_VERTICAL);
        rightArray.setLayoutParams(ivLP);
    	relativeLayout.addView(rightArray);
    	relativeLayout.setTag(GroupViewHolderTag);
        return GroupViewHolderTag;
    }

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// While isAdded is set every child row is inflated anew rather than reused; only new rows
		// get the divider from addBottomLine, since reused rows already have theirs.
		if(convertView==null||isAdded()){
			viewHolder = new ViewHolder();
			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.rss_channel_list_item, null);

	        addBottomLine(convertView);


			viewHolder.ivCover = (ImageView)convertView.findViewById(R.id.ivRssChannelLogo);
			viewHolder.tvTitle = (TextView)convertView.findViewById(R.id.tvRssChannelName);
			viewHolder.ibtnAdd = (ImageButton)convertView.findViewById(R.id.ibtnRssChannelAdd);
			viewHolder.tvAdded =(TextView)convertView.findViewById(R.id.tvRssChannelAdded);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}

		final RssChannelInfo channelInfo = childChannel.get(getChildGroupKey(groupPosition)).get(childPosition);

		// Cover is looked up in the cache under "icon_" plus the uuid, falling back to a default
		// newspaper image.
		Bitmap bmp = imgCache.getLocalByUrl("icon_"+channelInfo.getUuid(), channelInfo.getImgUrl());
		if(bmp == null){
			bmp = imgCache.getLocalByResId(context, "icon_logo_newspaper", R.drawable.channel_newspaper);
		}
			viewHolder.ivCover.setImageBitmap(bmp);

			viewHolder.tvTitle.setText(channelInfo.getChannel());
		if(channelInfo.getAddState() == 2){
			viewHolder.tvAdded.setVisibility(View.VISIBLE);
			viewHolder.ibtnAdd.setVisibility(View.GONE);
			viewHolder.tvAdded.setText(R.string.added);
		}
		else if(channelInfo.getAddState() == 1){
			viewHolder.tvAdded.setVisibility(View.VISIBLE);
			viewHolder.ibtnAdd.setVisibility(View.GONE);
			viewHolder.tvAdded.setText(R.string.adding);
		}
		else {
			viewHolder.tvAdded.setVisibility(View.GONE);
			viewHolder.ibtnAdd.setVisibility(View.VISIBLE);
		}
		// Final copies let the click listener update the views this row was bound to.
		final View tvAddedTmp = viewHolder.tvAdded;
		final View ibtnAddTmp = viewHolder.ibtnAdd;
		viewHolder.ibtnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				tvAddedTmp.setVisibility(View.VISIBLE);
				ibtnAddTmp.setVisibility(View.GONE);
				((TextView)tvAddedTmp).setText(R.string.adding);

				// Set at once so a row rebound before the task ends still shows "adding".
				channelInfo.setAddState(1);
				AddSubscriptionTask task = new AddSubscriptionTask(NPExpandableListAdapter.this.context, getCollectionsDao());
				task.setAsyncTaskListener(new AsyncTaskListenerImpl() {

					@Override
					public void onPostExecute(Object obj) {

						channelInfo.setAddState(2);
						((TextView)tvAddedTmp).setText(R.string.added);
						// Records the current time as the subscription version after each
						// successful add.
						RssSharedData.saveSubscriptionVersion(NPExpandableListAdapter.this.context,
								System.currentTimeMillis());
						if(NPExpandableListAdapter.this.getOnAddSubscriptionListener()!=null){
							NPExpandableListAdapter.this.getOnAddSubscriptionListener().onAddSubscription(channelInfo);
						}
					}
				});
				task.execute(channelInfo);

				StatWrapper.onAddSubscribe(NPExpandableListAdapter.this.context);
			}
		});
		return convertView;
	}

	private void addBottomLine(View convertView) {
		ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(context.getResources().getColor(R.color.list_item_divider));
        // A 1px full-width divider pinned to the bottom of the row's channelLayout.
        RelativeLayout.LayoutParams lp_line = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
        lp_line.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageView.setLayoutParams(lp_line);
        RelativeLayout relaChannel = (RelativeLayout) convertView.findViewById(R.id.channelLayout);
        relaChannel.addView(imageView);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children aren't selectable; rows respond only through their add button.
		return false;
	}

	public boolean isAdded() {
		return isAdded;
	}

	public void setAdded(boolean isAdded) {
		this.isAdded = isAdded;
	}

	public SqliteCollectionsDao getCollectionsDao() {
		return collectionsDao;
	}

	public void setCollectionsDao(SqliteCollectionsDao collectionsDao) {
		this.collectionsDao = collectionsDao;
	}

	public NPChannelAdapter.SubscriptionListener getOnAddSubscriptionListener() {
		return onAddSubscriptionListener;
	}

	public void setOnAddSubscriptionListener(NPChannelAdapter.SubscriptionListener onAddSubscriptionListener) {
		this.onAddSubscriptionListener = onAddSubscriptionListener;
	}

}
