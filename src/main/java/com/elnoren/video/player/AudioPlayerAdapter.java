/*
 * Renders each playlist entry as a single TextView label in a grid and highlights the entry at
 * currentPlay. The list is held by reference and its size is read on every getCount, so changes
 * the caller makes show after notifyDataSetChanged. Taps go to BtnClickListener; when it returns
 * true, the tapped position becomes current and the grid redraws.
 */
package com.elnoren.video.player;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoPlayListBean;

import java.util.List;

public class AudioPlayerAdapter extends BaseAdapter {

	/**
	 * -1 matches no position, so nothing is highlighted until a tap or setCurrentPlay.
	 */
	private int currentPlay = -1;
	public BtnClickListener btnClickListener;
	private LayoutInflater inflater;
	private Context context;
	private List<SSVideoPlayListBean> list;
	private int itemLayout;
	private int type = 1;// 默认根据集名显示

	public AudioPlayerAdapter(Context context, List<SSVideoPlayListBean> list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		itemLayout = R.layout.audio_play_list_item;
	}

	public AudioPlayerAdapter(Context context, List<SSVideoPlayListBean> list,
			int layout) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.itemLayout = layout;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// Every item reports id 0, so ids do not distinguish entries.
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final GridViewItem gridViewItem;
		// Recycled views reuse the holder stored in their tag instead of repeating findViewById.
		if (convertView == null) {
			gridViewItem = new GridViewItem();
			convertView = inflater.inflate(itemLayout, null);
			gridViewItem.tvNum = (TextView) convertView.findViewById(R.id.tvNum);
			convertView.setTag(gridViewItem);
		} else {
			gridViewItem = (GridViewItem) convertView.getTag();
		}

		// Both branches set background and color because a recycled view may still carry another
		// row's highlight.
		if (currentPlay == position) {
			gridViewItem.tvNum
					.setBackgroundResource(R.drawable.video_list_btn_selected_bg);
			gridViewItem.tvNum.setTextColor(Color.rgb(0, 160, 222));
		} else {
			gridViewItem
					.tvNum
					.setBackgroundResource(R.drawable.video_list_btn_normal_bg);
			gridViewItem.tvNum.setTextColor(Color.WHITE);
		}
		SSVideoPlayListBean playListBean = list.get(position);
		// Type 2 numbers by position, so position 0 shows 第1集. A type other than 1 or 2 sets no
		// text, and a recycled view keeps its old label.
		if (type == 2) {
			gridViewItem.tvNum
					.setText(String.format("第%d集", position + 1));
		} else if (type == 1) {
			// A decimal episode name is shown as 第N集; any other name is shown
			// as it is.
			try {
				gridViewItem.tvNum.setText(String.format("第%d集", Integer
						.parseInt(playListBean.getStrVideoName())));
			} catch (NumberFormatException e) {
				gridViewItem.tvNum.setText(playListBean.getStrVideoName());
			}
		}

		// A new listener is set on each bind so a recycled view reports the position it now shows.
		gridViewItem.tvNum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != btnClickListener) {
					boolean isClick = btnClickListener.btnClick(position);
					// The highlight moves only when the listener accepts the tap.
					if (isClick) {
						currentPlay = position;
						notifyDataSetChanged();
					}
				}

			}
		});
		return convertView;
	}

	public int getCurrentPlay() {
		return currentPlay;
	}

	public void setCurrentPlay(int currentPlay) {
		this.currentPlay = currentPlay;
	}

	public BtnClickListener getBtnClickListener() {
		return btnClickListener;
	}

	public void setBtnClickListener(BtnClickListener btnClickListener) {
		this.btnClickListener = btnClickListener;
	}

	public class GridViewItem {
		public TextView tvNum;
	}

	interface BtnClickListener {
		public boolean btnClick(int position);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
}
