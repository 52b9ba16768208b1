/*
 * Fetches a page of channel items from a URL when the network is up, hands each item to the
 * listener as progress, and stores each item in the site table unless a row with its id already
 * exists. The network state is sampled on the UI thread in onPreExecute and read in
 * doInBackground. The parsed page info goes to onPostExecute, and stays null when the device was
 * offline. pageNo is only held for callers; nothing here reads it.
 */
package com.gartetor.logic;

import android.content.Context;

import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.NPSiteInfo;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssPageInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;
import com.gartetor.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

public class NPChannelContentLoadOnLineTask extends
		MyAsyncTask<String, RssChannelItemInfo, Void> {

	private int pageNo = 1;
	private Context context;
	
	private SqliteSiteDao siteDao;
	private AsyncTaskListener asyncTaskListener;
	private RssPageInfo pageInfo;
	
	private boolean netState;
	
	public NPChannelContentLoadOnLineTask(Context context) {
		this.context = context;
	}
		
	@Override
	protected void onPreExecute() {
		if(null != asyncTaskListener){
			asyncTaskListener.onPreExecute();
		}
		// This is checked before doInBackground runs, so when offline nothing is fetched and the
		// listener gets a null page info.
		netState = NetUtil.checkNetwork(context);
	}

	@Override
	protected Void doInBackground(String... urls) {
		String url = urls[0];
		
		if (netState) {
			addOnlineDataToSql(url);
		}
				
		return null;
	}

	/**
	 * 将在线读到的数据写入数据库中
	 * 
	 * @param url 在线获取数据的url
	 * @return 是否读到数据且未被中断
	 */
	private boolean addOnlineDataToSql(String url) {
		List<RssChannelItemInfo> list = new ArrayList<RssChannelItemInfo>();
		this.pageInfo = JsonParser.getNPChannelItems(url, list);
		if (list.size() != 0) {
			for (RssChannelItemInfo itemInfo : list) {
				// Cancellation is checked before each item, so the remaining items are neither
				// published nor stored, and the method returns false.
				if (isCancelled()) {
					return false;
				}
				publishProgress(itemInfo);
				if(siteDao!=null){
					NPSiteInfo npSite = ClassBridge.RssChannelItemInfo2NPSiteInfo(itemInfo);
					// The existence check by id keeps repeated loads of the same page from
					// inserting duplicate rows.
					boolean ex = siteDao.exist(npSite.getId());
					if(!ex){
						siteDao.insert(npSite);
					}					
				}
			}
			list.clear();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onProgressUpdate(RssChannelItemInfo... values) {
		if(!isCancelled() && null != asyncTaskListener){
			asyncTaskListener.onUpdateProgress(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(null != asyncTaskListener){
			asyncTaskListener.onPostExecute(pageInfo);
		}
		context = null;
		asyncTaskListener = null;
		
	}
	
	public void setAsyncTaskListener(AsyncTaskListener listener){
		this.asyncTaskListener = listener;
	}

	public void setSiteDao(SqliteSiteDao siteDao) {
		this.siteDao = siteDao;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
}
