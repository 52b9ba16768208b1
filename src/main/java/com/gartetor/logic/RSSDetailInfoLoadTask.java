/*
 * Loads the detail of a news item and prefers local copies. It tries a favourite record first,
 * then a cached site record whose article, source and source URL are all non-empty, and only then
 * the network; a detail fetched online is written back to the site table. The result is held in
 * newsDetail and handed to the listener in onPostExecute. It is null when nothing was found or a
 * type-2 item has no link. Both DAOs are optional, and without them the task goes to the network.
 */
package com.gartetor.logic;

import android.content.Context;
import android.util.Log;

import com.elnoren.core.util.StringUtil;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.document.RssNewsDetailInfo;
import com.gartetor.document.RssSiteInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取新闻详情的任务
 */
public class RSSDetailInfoLoadTask extends
		MyAsyncTask<RssChannelItemInfo, RssNewsDetailInfo, Void>{

	private SqliteFavoriteDao favoriteDao;
	private SqliteSiteDao siteDao;
	
	private AsyncTaskListener asyncTaskListener;
	
	private RssNewsDetailInfo newsDetail;
	private boolean isFavorite = false;
	
	private final String TAG = RSSDetailInfoLoadTask.class.getSimpleName();
	public RSSDetailInfoLoadTask(Context context){		
	}
		
	@Override
	protected void onPreExecute() {
		if(null != asyncTaskListener){
			asyncTaskListener.onPreExecute();
		}
	}

	@Override
	protected Void doInBackground(RssChannelItemInfo... infos) {
		RssChannelItemInfo itemInfo = infos[0];
		if(!getNewsDetailOffline(itemInfo.getId())){
			String url = "";
			// Type-2 items are loaded from their own link with the publish date appended as the
			// data parameter, followed by the unlogin suffix. For example, a link ending "?id=5"
			// becomes "?id=5&data=" plus the publish date, plus RESOURCE_NP_ARTICLE_URL_UNLOGIN.
			// Other items format their id into the detail URL.
			if(itemInfo.getResourceType()==2){
				if(StringUtil.isEmpty(itemInfo.getLink())){
					return null;
				}else{
					url = itemInfo.getLink() + "&data=" + itemInfo.getPubDate() + WebInterfaces.RESOURCE_NP_ARTICLE_URL_UNLOGIN;
				}	
			}else{
				url = String.format(WebInterfaces.RSS_NEWS_DETAIL_URL, itemInfo.getId());
			}
			Log.i(TAG, "article load url:"+url);			
			getNewsDetailOnline(url);
			// The item's resource type is copied onto the fetched detail so the listener receives
			// it along with the detail.
			if(newsDetail!=null){
				newsDetail.setResourceType(itemInfo.getResourceType());
			}
		}		
		return null;
	}

	/**
	 * 
	 * @return 是否成功得到数据
	 */
	private boolean getNewsDetailOffline(String id) {
		if(favoriteDao!=null){
			// A favourite copy takes precedence over the site cache, and it is marked as a
			// favourite.
			RssFavoriteInfo favoriteInfo = favoriteDao.getFavoriteInfo(id);			
			if(favoriteInfo!=null){
				newsDetail = ClassBridge.RssFavoriteInfo2RssNewsDetailInfo(favoriteInfo);
				newsDetail.setFavorite(true);
				return true;
			}			
		}
		
		if(siteDao!=null){
			RssSiteInfo siteInfo = siteDao.getSiteInfo(id);
			// newsDetail is set even when the cached record turns out to be incomplete. The online
			// path then overwrites it, except when a type-2 item has an empty link; in that case
			// this partial detail reaches onPostExecute.
			newsDetail = ClassBridge.RssSiteInfo2RssNewsDetailInfo(siteInfo);
			// All three fields must be non-empty, so a cached row with a missing article, source
			// or source URL counts as a miss.
			if(newsDetail != null && !(StringUtil.isEmpty(newsDetail.getArticle()) 
					|| StringUtil.isEmpty(newsDetail.getSource())
					|| StringUtil.isEmpty(newsDetail.getSourceUrl()))) {
				newsDetail.setFavorite(false);
				return true;
			}
		}
		
		return false;
						
	}
	
	private boolean getNewsDetailOnline(String url){
		List<RssChannelItemInfo> list = new ArrayList<RssChannelItemInfo>();
		this.newsDetail = JsonParser.getRssNewsDetailInfo(url);
		if(newsDetail==null){
			return false;
		}else{
			if(siteDao!=null){
				RssSiteInfo siteInfo = ClassBridge.RssNewsDetailInfo2RssSiteInfo(newsDetail);
				// insertOrUpdate lets a fresh fetch replace an incomplete cached row for the same
				// item.
				siteDao.insertOrUpdate(siteInfo);
			}
			list.clear();
			return true;
		}
	}
	
	@Override
	protected void onProgressUpdate(RssNewsDetailInfo... values) {
		if(isCancelled()){
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(null != asyncTaskListener){
			// The listener may receive null here when neither the local copies nor the network
			// produced a detail.
			asyncTaskListener.onPostExecute(newsDetail);
		}
		asyncTaskListener = null;
	}
	
	public void setAsyncTaskListener(AsyncTaskListener listener){
		this.asyncTaskListener = listener;
	}
		
	public void setSiteDao(SqliteSiteDao siteDao) {
		this.siteDao = siteDao;
	}

	public void setFavoriteDao(SqliteFavoriteDao favoriteDao) {
		this.favoriteDao = favoriteDao;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
}
