package com.gartetor.weibo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.gartetor.weibo.dao.SqliteWeiboUserDao;
import com.renn.rennsdk.RennClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享服务：把内容发给已绑定的账号。账号绑定或解除后，weiboBinded重新读取已绑定的账号。
 */
public class WeiboService extends Service {
	private final WeiboBinder binder = new WeiboBinder();
	private final List<WeiboUserInfo> bindedUsers = new ArrayList<WeiboUserInfo>();

	@Override
	public void onCreate() {
		super.onCreate();
		binder.weiboBinded();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class WeiboBinder extends Binder {
		public void weiboBinded() {
			bindedUsers.clear();
			for (WeiboUserInfo user : SqliteWeiboUserDao.getInstance(WeiboService.this).getAll()) {
				if (user.isBinded()) {
					bindedUsers.add(user);
				}
			}
		}

		/** 发给所有已绑定的账号；没有已绑定的账号时返回false */
		public boolean share(String content) {
			for (WeiboUserInfo user : bindedUsers) {
				RennClient.getInstance(WeiboService.this).share(user.getToken(), content);
			}
			return !bindedUsers.isEmpty();
		}
	}
}
