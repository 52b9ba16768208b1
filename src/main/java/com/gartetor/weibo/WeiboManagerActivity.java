package com.gartetor.weibo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.util.ToastManager;
import com.gartetor.weibo.dao.SqliteWeiboUserDao;
import com.renn.rennsdk.RennClient;
import com.superlib.R;

import java.util.List;

/**
 * 账号绑定：列出各社交账号及其绑定状态，点击未绑定的账号进行绑定，解除绑定由WeiboAdapter完成
 */
public class WeiboManagerActivity extends DefaultActivity implements AdapterView.OnItemClickListener, ServiceConnection {
	private SqliteWeiboUserDao weiboUserDao;
	private List<WeiboUserInfo> weiboUsers;
	private WeiboAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.titled_list);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.bind_account);
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		weiboUserDao = SqliteWeiboUserDao.getInstance(this);
		weiboUsers = weiboUserDao.getAll();
		adapter = new WeiboAdapter(this, weiboUsers);
		adapter.setWeiboUserDao(weiboUserDao);
		ListView lvContent = (ListView) findViewById(R.id.lvContent);
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(this);
		bindService(new Intent(this, WeiboService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final WeiboUserInfo user = weiboUsers.get(position);
		if (user.isBinded()) {
			return;
		}
		RennClient.getInstance(this).login(this, new RennClient.LoginListener() {
			@Override
			public void onLoginSuccess(String username, String token) {
				user.setUsername(username);
				user.setToken(token);
				weiboUserDao.update(user);
				adapter.notifyDataSetChanged();
				if (adapter.getBinder() != null) {
					adapter.getBinder().weiboBinded();
				}
				ToastManager.showTextToast(WeiboManagerActivity.this, R.string.weibo_bind_success);
			}
		});
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		adapter.setBinder((WeiboService.WeiboBinder) service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		adapter.setBinder(null);
	}

	@Override
	protected void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		// 从主界面打开时自下而上进入，其余自右进入
		if ("MainActivity".equals(getIntent().getStringExtra("from"))) {
			overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
		} else {
			overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
		}
	}
}
