/*
 * Feeds the shared city list into rows of the district list and handles taps on them. Each row
 * shows only the city name, with its views held in a ViewHolder tag so recycled rows skip the
 * lookups. A tap on a city starts SelectSchoolActivity from the fragment, passing the city's id
 * and name under the fragment's select-school request code.
 */
package com.gartetor.school;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.R;
import com.gartetor.school.document.CityInfo;

import java.util.List;

public class SchoolDistrictAdapter extends BaseAdapter
		implements AdapterView.OnItemClickListener
{

	private Context context;

	private ListView listView;

	private Fragment fragment;

	/**
	 * This is the same list the fragment fills; the adapter only reads it.
	 */
	private List<CityInfo> cityList;
	
	public class ViewHolder
	{
		public TextView tvName;
		public ImageView ivIndicator;
	}

	public SchoolDistrictAdapter(Context context, Fragment fragment,
			ListView listView, List<CityInfo> list)
	{

		this.context = context;
		this.cityList = list;
		this.listView = listView;
		// The adapter registers itself as the item click listener, so constructing it is enough to
		// wire up taps.
		this.listView.setOnItemClickListener(this);
		this.fragment = fragment;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return cityList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return cityList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are just positions, matching hasStableIds returning false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (null == convertView)
		{
			viewHolder = new ViewHolder();
			convertView = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.item_city_child, parent, false);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tvName);
			viewHolder.ivIndicator = (ImageView) convertView.findViewById(R.id.ivIndicator);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		CityInfo childInfo = cityList.get(position);
		viewHolder.tvName.setText(childInfo.getName());
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{

		// The position counts header views such as the pull-to-refresh header. With one header,
		// position 0 is the header and is ignored, and position 1 maps to the city at index 0.
		int headerViewsCount = listView.getHeaderViewsCount();
		position -= headerViewsCount;
		boolean isHeaderViewOnClick = position < 0;

		if (!isHeaderViewOnClick)
		{
			CityInfo cityInfo = cityList.get(position);
			Intent schoolIntent = new Intent(context, SelectSchoolActivity.class);
			schoolIntent.putExtra("cityId", cityInfo.getId());
			schoolIntent.putExtra("cityName", cityInfo.getName());
			// Started through the fragment rather than the activity, so the result reaches the
			// fragment's onActivityResult.
			fragment.startActivityForResult(schoolIntent,
					SchoolDistrictActivity.SchoolDistrictFragment.SELECT_SCHOOL_REQUEST_CODE);
			((Activity) context).overridePendingTransition(
					R.anim.slide_in_right, R.anim.scale_out_left);
		}
	}

}
