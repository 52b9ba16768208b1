/*
 * List adapter that shows one row per linked social account. Each row's icon and name come from
 * the user's platform code, and its status line or unbind button comes from its bound state. Rows
 * reuse recycled views through a ViewHolder stored as the view tag. Unbinding clears the user's
 * credentials, saves them through the DAO, redraws the list and notifies the optional binder, so
 * setWeiboUserDao must be called before any unbind click.
 */
package com.gartetor.weibo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.weibo.R;
import com.gartetor.util.StatWrapper;
import com.gartetor.weibo.dao.SqliteWeiboUserDao;
import com.renn.rennsdk.RennClient;

import java.util.List;

public class WeiboAdapter extends BaseAdapter {
	private RennClient rennClient;
	private LayoutInflater layoutInflater;
	private List<WeiboUserInfo> weiboUsers;
	private int layoutId;
	private SqliteWeiboUserDao weiboUserDao;
	private WeiboService.WeiboBinder binder;
	private Context context;

	public WeiboAdapter(Context context, List<WeiboUserInfo> weiboUsers) {
		this.weiboUsers = weiboUsers;
		layoutId = R.layout.weibo_list_item;
		layoutInflater = LayoutInflater.from(context);
		rennClient = RennClient.getInstance(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return weiboUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return weiboUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final WeiboUserInfo user = weiboUsers.get(position);
		// The four child views are looked up only when a row is first inflated; recycled rows get
		// them back from the tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(layoutId, null);
			viewHolder = new ViewHolder();
			viewHolder.ivCover = (ImageView) convertView
					.findViewById(R.id.ivIcon);
			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.tvWeiboName);
			viewHolder.tvAbstract = (TextView) convertView
					.findViewById(R.id.tvUsername);
			viewHolder.btnUnbind = (Button) convertView
					.findViewById(R.id.btnUnbind);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Codes 1, 2 and 3 choose the icon and title; any other code leaves whatever a recycled
		// row last showed.
		if (user.getPlatform() == 1) {
			viewHolder.ivCover.setImageResource(R.drawable.weibo_logo_sina);
			viewHolder.tvTitle.setText(context.getString(R.string.weibo_sina));
		} else if (user.getPlatform() == 2) {
			viewHolder.ivCover.setImageResource(R.drawable.weibo_logo_qq);
			viewHolder.tvTitle
					.setText(context.getString(R.string.weibo_tencent));
		} else if (user.getPlatform() == 3) {
			viewHolder.ivCover.setImageResource(R.drawable.icon_renren);
			viewHolder.tvTitle.setText(context.getString(R.string.weibo_renren));
		}

		if (user.isBinded()) {
			viewHolder.btnUnbind.setVisibility(View.VISIBLE);
			// A null or empty username shows a fixed bound label instead.
			if (user.getUsername() == null || user.getUsername().equals("")) {
				viewHolder.tvAbstract.setText("已绑定");
			} else {
				viewHolder.tvAbstract.setText(user.getUsername());
			}
		} else {
			viewHolder.btnUnbind.setVisibility(View.GONE);
			viewHolder.tvAbstract.setText(context
					.getString(R.string.weibo_unbind_click_to_bind));
		}

		// A new listener is set on every bind, so it captures the user at this position and not
		// the one a recycled row showed before.
		viewHolder.btnUnbind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only platform 3 also logs out the client; the other two only record the unbind
				// event.
				if (user.getPlatform() == 3) {
					rennClient.logout();
					StatWrapper.onUnbindRenRen(context);
				} else if (user.getPlatform() == 1) {
					StatWrapper.onUnbindSinaWeibo(context);
				} else if (user.getPlatform() == 2) {
					StatWrapper.onUnbindTencentWeibo(context);
				} 
				// The user is saved as unbound with a blank token, secret and username and an
				// expiry of zero.
				user.setToken("");
				user.setSecret("");
				user.setUsername("");
				user.setExpiresTime(0L);
				weiboUserDao.update(user);
				notifyDataSetChanged();
				if (binder != null) {
					binder.weiboBinded();
				}
			}

		});
		return convertView;
	}

	public SqliteWeiboUserDao getWeiboUserDao() {
		return weiboUserDao;
	}

	public void setWeiboUserDao(SqliteWeiboUserDao weiboUserDao) {
		this.weiboUserDao = weiboUserDao;
	}

	public WeiboService.WeiboBinder getBinder() {
		return binder;
	}

	public void setBinder(WeiboService.WeiboBinder binder) {
		this.binder = binder;
	}

	public class ViewHolder {
		public ImageView ivCover;
		public TextView tvTitle;
		public TextView tvAbstract;
		public Button btnUnbind;
	}

}
