/*
 * Static one-way converters between the feed, site, channel, favorite, web-app and search-result
 * data objects. Each one builds a fresh target object field by field from its source. Every method
 * returns null when its source is null and otherwise always returns a new object. Pairs of methods
 * run in opposite directions but do not copy the same set of fields, so a round trip can lose
 * values. The web-app methods also read the screen density from the passed Context to choose which
 * logo field holds the cover.
 */
package com.gartetor.document;

import android.content.Context;

import com.elnoren.video.document.AudioChannelInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.util.DisplayUtil;

import java.io.File;

public class ClassBridge {
	/**
	 * Maps a collection entry to a channel: the site id becomes the channel uuid, the site name
	 * becomes the channel name, the cover becomes the image URL, and the collection's cata id is
	 * stored as the channel's cata name.
	 */
	public static RssChannelInfo RssCollectionsInfo2RssChannelInfo(RssCollectionsInfo rssCollectionsInfo){
		RssChannelInfo rssChannelInfo = null;
		
		if(rssCollectionsInfo != null){			
			rssChannelInfo = new RssChannelInfo();
			
			rssChannelInfo.setUuid(rssCollectionsInfo.getSiteId());
			rssChannelInfo.setChannel(rssCollectionsInfo.getSiteName());
			rssChannelInfo.setImgUrl(rssCollectionsInfo.getCover());
			rssChannelInfo.setResourceType(rssCollectionsInfo.getResourceType());
			rssChannelInfo.setCataName(rssCollectionsInfo.getCataId());
			rssChannelInfo.setAvailable(rssCollectionsInfo.getAvailable());
			rssChannelInfo.setUrl(rssCollectionsInfo.getUrl());
			rssChannelInfo.setFocus(rssCollectionsInfo.getFocus());
			rssChannelInfo.setNeedLogin(rssCollectionsInfo.getNeedLogin());
			rssChannelInfo.setNeedRegist(rssCollectionsInfo.getNeedRegist());
			rssChannelInfo.setAccountId(rssCollectionsInfo.getAccountId());
			rssChannelInfo.setUseClientTool(rssCollectionsInfo.getUseClientTool());
		}
		
		return rssChannelInfo;
	}
	
	
	/**
	 * Builds a collection entry from a web app for phone layouts; the resource type becomes 10
	 * when isWebApp() is true and 0 otherwise.
	 */
	public static RssCollectionsInfo WebAppInfo2RssCollectionsInfoForPhone(WebAppInfo webAppInfo, Context context){
		RssCollectionsInfo rssCollectionsInfo = null;
		
		if(webAppInfo != null){
			rssCollectionsInfo = new RssCollectionsInfo();
			
			rssCollectionsInfo.setSiteId(webAppInfo.getId());
			rssCollectionsInfo.setSiteName(webAppInfo.getName());
			rssCollectionsInfo.setAvailable(webAppInfo.getAvailable());
			rssCollectionsInfo.setResourceType(webAppInfo.isWebApp()? 10 : 0);
			rssCollectionsInfo.setUrl(webAppInfo.getUrl());
			rssCollectionsInfo.setFocus(webAppInfo.getFocus());
			rssCollectionsInfo.setNeedLogin(webAppInfo.getNeedLogin());
			rssCollectionsInfo.setNeedRegist(webAppInfo.getNeedRegist());
			rssCollectionsInfo.setAccountId(webAppInfo.getAccountId());
			rssCollectionsInfo.setUseClientTool(webAppInfo.getUseClientTool());
			// Screens at 320 dpi (xhdpi) or denser take getPhoneLogoH() as the cover. For example,
			// a 480 dpi device gets getPhoneLogoH() and a 240 dpi device gets getPhoneLogo().
			if (DisplayUtil.getDisplayMetrics(context).densityDpi >= 320) {
				rssCollectionsInfo.setCover(webAppInfo.getPhoneLogoH());
			} else {
				rssCollectionsInfo.setCover(webAppInfo.getPhoneLogo());
			}
		}
		
		return rssCollectionsInfo;
	}
	
	/**
	 * Reverse of the phone mapping above. The single cover goes back into only one logo field,
	 * chosen by the same 320 dpi test, so the other logo field is left unset. No resource type is
	 * carried back.
	 */
	public static WebAppInfo RssCollectionsInfo2WebAppInfoForPhone(RssCollectionsInfo rssCollectionsInfo, Context context) {
		WebAppInfo webAppInfo = null;
		
		if(rssCollectionsInfo != null){
			webAppInfo = new WebAppInfo();
			
			webAppInfo.setId(rssCollectionsInfo.getSiteId());
			webAppInfo.setName(rssCollectionsInfo.getSiteName());
			webAppInfo.setUrl(rssCollectionsInfo.getUrl());
			webAppInfo.setAvailable(rssCollectionsInfo.getAvailable());
			webAppInfo.setNeedLogin(rssCollectionsInfo.getNeedLogin());
			webAppInfo.setNeedRegist(rssCollectionsInfo.getNeedRegist());
			webAppInfo.setAccountId(rssCollectionsInfo.getAccountId());
			webAppInfo.setFocus(rssCollectionsInfo.getFocus());
			webAppInfo.setUseClientTool(rssCollectionsInfo.getUseClientTool());
			if (DisplayUtil.getDisplayMetrics(context).densityDpi >= 320) {
				webAppInfo.setPhoneLogoH(rssCollectionsInfo.getCover());
			} else {
				webAppInfo.setPhoneLogo(rssCollectionsInfo.getCover());
			}
		}
		
		return webAppInfo;
	}
	
	/**
	 * Pad variant of the phone conversion, using the same id, name, availability, resource type,
	 * focus, client-tool flag and density-based cover. URL, login, registration and account fields
	 * are not copied and stay unset on the result.
	 */
	public static RssCollectionsInfo WebAppInfo2RssCollectionsInfoForPad(WebAppInfo webAppInfo, Context context){
		RssCollectionsInfo rssCollectionsInfo = null;
		
		if(webAppInfo != null){
			rssCollectionsInfo = new RssCollectionsInfo();
			
			rssCollectionsInfo.setSiteId(webAppInfo.getId());
			rssCollectionsInfo.setSiteName(webAppInfo.getName());
			rssCollectionsInfo.setAvailable(webAppInfo.getAvailable());
			rssCollectionsInfo.setResourceType(webAppInfo.isWebApp()? 10 : 0);
			rssCollectionsInfo.setFocus(webAppInfo.getFocus());
			rssCollectionsInfo.setUseClientTool(webAppInfo.getUseClientTool());
			if (DisplayUtil.getDisplayMetrics(context).densityDpi >= 320) {
				rssCollectionsInfo.setCover(webAppInfo.getPhoneLogoH());
			} else {
				rssCollectionsInfo.setCover(webAppInfo.getPhoneLogo());
			}
		}
		
		return rssCollectionsInfo;
	}
	
	/**
	 * Turns a channel item into a site record: getIphCover() supplies the cover, the pub date goes
	 * through the setter spelled setPubData, and the description becomes the abstracts.
	 */
	public static RssSiteInfo RssChannelItemInfo2RssSiteInfo(RssChannelItemInfo rssChannelItemInfo){
		RssSiteInfo rssSiteInfo = null;
		
		if(rssChannelItemInfo != null){
			rssSiteInfo = new RssSiteInfo();
			
			rssSiteInfo.setId(rssChannelItemInfo.getId());
			rssSiteInfo.setTitle(rssChannelItemInfo.getTitle());
			rssSiteInfo.setCover(rssChannelItemInfo.getIphCover());
			rssSiteInfo.setInsertTime(rssChannelItemInfo.getInsertTime());
			rssSiteInfo.setPubData(rssChannelItemInfo.getPubDate());
			rssSiteInfo.setAbstracts(rssChannelItemInfo.getDescription());
			rssSiteInfo.setResourceType(rssChannelItemInfo.getResourceType());
			rssSiteInfo.setSource(rssChannelItemInfo.getSource());
			rssSiteInfo.setSourceUrl(rssChannelItemInfo.getSourceUrl());
		}
		return rssSiteInfo;
	}
	
	/**
	 * Same mapping as RssChannelItemInfo2RssSiteInfo but targets NPSiteInfo, and it also carries
	 * the item's link over as the article link.
	 */
	public static NPSiteInfo RssChannelItemInfo2NPSiteInfo(RssChannelItemInfo rssChannelItemInfo){
		NPSiteInfo npSiteInfo = null;
		
		if(rssChannelItemInfo != null){
			npSiteInfo = new NPSiteInfo();
			
			npSiteInfo.setId(rssChannelItemInfo.getId());
			npSiteInfo.setTitle(rssChannelItemInfo.getTitle());
			npSiteInfo.setCover(rssChannelItemInfo.getIphCover());
			npSiteInfo.setInsertTime(rssChannelItemInfo.getInsertTime());
			npSiteInfo.setPubData(rssChannelItemInfo.getPubDate());
			npSiteInfo.setResourceType(rssChannelItemInfo.getResourceType());
			npSiteInfo.setAbstracts(rssChannelItemInfo.getDescription());
			npSiteInfo.setArticleLink(rssChannelItemInfo.getLink());
			npSiteInfo.setSource(rssChannelItemInfo.getSource());
			npSiteInfo.setSourceUrl(rssChannelItemInfo.getSourceUrl());
		}
		return npSiteInfo;
	}
	
	
	/**
	 * Builds a site record from a news detail, including the full article text and link. Unlike
	 * RssChannelItemInfo2RssSiteInfo, no resource type is copied.
	 */
	public static RssSiteInfo RssNewsDetailInfo2RssSiteInfo(RssNewsDetailInfo newsDetailInfo){
		RssSiteInfo rssSiteInfo = null;
		if(newsDetailInfo != null){
			rssSiteInfo = new RssSiteInfo();
			
			rssSiteInfo.setId(newsDetailInfo.getId());
			rssSiteInfo.setTitle(newsDetailInfo.getTitle());
			rssSiteInfo.setCover(newsDetailInfo.getIphCover());
			rssSiteInfo.setInsertTime(newsDetailInfo.getInsertTime());
			rssSiteInfo.setPubData(newsDetailInfo.getPubDate());
			rssSiteInfo.setAbstracts(newsDetailInfo.getDescription());
			rssSiteInfo.setArticle(newsDetailInfo.getArticle());
			rssSiteInfo.setArticleLink(newsDetailInfo.getLink());
			rssSiteInfo.setSource(newsDetailInfo.getSource());
			rssSiteInfo.setSourceUrl(newsDetailInfo.getSourceUrl());
			
		}
		return rssSiteInfo;
	}
	
	/**
	 * Inverse of RssChannelItemInfo2RssSiteInfo. The one cover value is written to both cover
	 * fields, and the channel uuid is explicitly set to null.
	 */
	public static RssChannelItemInfo RssSiteInfo2RssChannelItemInfo(RssSiteInfo rssSiteInfo){
		RssChannelItemInfo rssChannelItemInfo = null;
		
		if(rssSiteInfo != null){
			rssChannelItemInfo = new RssChannelItemInfo();
			
			rssChannelItemInfo.setAdrCover(rssSiteInfo.getCover());
			rssChannelItemInfo.setChnlUuid(null);
			rssChannelItemInfo.setDescription(rssSiteInfo.getAbstracts());//内容提要
			rssChannelItemInfo.setId(rssSiteInfo.getId());
			rssChannelItemInfo.setInsertTime(rssSiteInfo.getInsertTime());
			rssChannelItemInfo.setIphCover(rssSiteInfo.getCover());//phone专用的cover
			rssChannelItemInfo.setLink(rssSiteInfo.getArticleLink());
			rssChannelItemInfo.setResourceType(rssSiteInfo.getResourceType());
			rssChannelItemInfo.setPubDate(rssSiteInfo.getPubData());
			rssChannelItemInfo.setTitle(rssSiteInfo.getTitle());
			rssChannelItemInfo.setSource(rssSiteInfo.getSource());
			rssChannelItemInfo.setSourceUrl(rssSiteInfo.getSourceUrl());
		}
		return rssChannelItemInfo;
	}
	
	/**
	 * Same shape as the channel-item conversion above, but targets a news detail and also carries
	 * the article text; the resource type is not copied.
	 */
	public static RssNewsDetailInfo RssSiteInfo2RssNewsDetailInfo(RssSiteInfo rssSiteInfo){
		RssNewsDetailInfo rssNewsDetailInfo = null;
		
		if(rssSiteInfo != null){
			rssNewsDetailInfo = new RssNewsDetailInfo();
			
			rssNewsDetailInfo.setAdrCover(rssSiteInfo.getCover());
			rssNewsDetailInfo.setChnlUuid(null);
			rssNewsDetailInfo.setDescription(rssSiteInfo.getAbstracts());
			rssNewsDetailInfo.setId(rssSiteInfo.getId());
			rssNewsDetailInfo.setInsertTime(rssSiteInfo.getInsertTime());
			rssNewsDetailInfo.setIphCover(rssSiteInfo.getCover());
			rssNewsDetailInfo.setLink(rssSiteInfo.getArticleLink());
			rssNewsDetailInfo.setPubDate(rssSiteInfo.getPubData());
			rssNewsDetailInfo.setTitle(rssSiteInfo.getTitle());
			rssNewsDetailInfo.setArticle(rssSiteInfo.getArticle());
			rssNewsDetailInfo.setSource(rssSiteInfo.getSource());
			rssNewsDetailInfo.setSourceUrl(rssSiteInfo.getSourceUrl());
		}
		
		
		return rssNewsDetailInfo;
	}
	
	/**
	 * Opens a stored favorite as a news detail: the favorite's newsId becomes the id and its
	 * detail URL becomes the link.
	 */
	public static RssNewsDetailInfo RssFavoriteInfo2RssNewsDetailInfo(RssFavoriteInfo rssFavoriteInfo){
		RssNewsDetailInfo rssNewsDetailInfo = null;
		
		if(rssFavoriteInfo != null){
			rssNewsDetailInfo = new RssNewsDetailInfo();
			
			rssNewsDetailInfo.setAdrCover(rssFavoriteInfo.getCover());
			rssNewsDetailInfo.setChnlUuid(null);
			rssNewsDetailInfo.setDescription(rssFavoriteInfo.getAbstracts());
			rssNewsDetailInfo.setId(rssFavoriteInfo.getNewsId());
			rssNewsDetailInfo.setInsertTime(rssFavoriteInfo.getInsertTime());
			rssNewsDetailInfo.setIphCover(rssFavoriteInfo.getCover());
			rssNewsDetailInfo.setLink(rssFavoriteInfo.getDetailUrl());
			rssNewsDetailInfo.setPubDate(rssFavoriteInfo.getPubData());
			rssNewsDetailInfo.setTitle(rssFavoriteInfo.getTitle());
			rssNewsDetailInfo.setArticle(rssFavoriteInfo.getArticle());
			rssNewsDetailInfo.setSource(rssFavoriteInfo.getSource());
			rssNewsDetailInfo.setSourceUrl(rssFavoriteInfo.getSourceUrl());
		}
		
		
		return rssNewsDetailInfo;
	}
	
	/**
	 * Unlike the news-detail conversion above, the link is set to null and the detail URL goes
	 * into its own field, alongside author and ISBN. RssChannelItemInfo2SearchResultInfo reads
	 * these three fields back.
	 */
	public static RssChannelItemInfo RssFavoriteInfo2RssChannelItemInfo(RssFavoriteInfo rssFavoriteInfo){
		RssChannelItemInfo rssChannelItemInfo = null;
		
		if(rssFavoriteInfo != null){
			rssChannelItemInfo = new RssChannelItemInfo();
			
			rssChannelItemInfo.setAdrCover(rssFavoriteInfo.getCover());
			rssChannelItemInfo.setChnlUuid(null);
			rssChannelItemInfo.setDescription(rssFavoriteInfo.getAbstracts());
			rssChannelItemInfo.setId(rssFavoriteInfo.getNewsId());
			rssChannelItemInfo.setInsertTime(rssFavoriteInfo.getInsertTime());
			rssChannelItemInfo.setIphCover(rssFavoriteInfo.getCover());
			rssChannelItemInfo.setLink(null);
			rssChannelItemInfo.setPubDate(rssFavoriteInfo.getPubData());
			rssChannelItemInfo.setResourceType(rssFavoriteInfo.getResourceType());
			rssChannelItemInfo.setTitle(rssFavoriteInfo.getTitle());
			rssChannelItemInfo.setArticle(rssFavoriteInfo.getArticle());
			rssChannelItemInfo.setAuthor(rssFavoriteInfo.getAuthor());
			rssChannelItemInfo.setIsbn(rssFavoriteInfo.getIsbn());
			rssChannelItemInfo.setDeatilUrl(rssFavoriteInfo.getDetailUrl());;
			rssChannelItemInfo.setSource(rssFavoriteInfo.getSource());
			rssChannelItemInfo.setSourceUrl(rssFavoriteInfo.getSourceUrl());
		}
		
		return rssChannelItemInfo;
	}
	
	/**
	 * Builds a search result from a channel item. The id goes to setDxid, the author fills both
	 * author and kname, the pub date fills year, and the getAdrCover() value fills both the cover
	 * URL and the image link.
	 */
	public static SearchResultInfo RssChannelItemInfo2SearchResultInfo(RssChannelItemInfo rssChannelItemInfo){
		SearchResultInfo searchResultInfo = null;
		
		if(rssChannelItemInfo != null){
			searchResultInfo = new SearchResultInfo();
			
			searchResultInfo.setDxid(rssChannelItemInfo.getId());
			searchResultInfo.setTitle(rssChannelItemInfo.getTitle());
			searchResultInfo.setAuthor(rssChannelItemInfo.getAuthor());
			searchResultInfo.setKname(rssChannelItemInfo.getAuthor());
			searchResultInfo.setIsbn(rssChannelItemInfo.getIsbn());
			searchResultInfo.setYear(rssChannelItemInfo.getPubDate());
			searchResultInfo.setDetailUrl(rssChannelItemInfo.getDeatilUrl());
			searchResultInfo.setIntroduce(rssChannelItemInfo.getDescription());
			searchResultInfo.setCoverUrl(rssChannelItemInfo.getAdrCover());
			searchResultInfo.setImgLink(rssChannelItemInfo.getAdrCover());
		}
		
		return searchResultInfo;
	}
	
	/**
	 * Saves a news detail as a favorite, taking the cover from getAdrCover(). Owner is never set
	 * here, so isOneOwner() on the result returns false for every user until a caller sets an
	 * owner.
	 */
	public static RssFavoriteInfo RssNewsDetailInfo2RssFavoriteInfo(RssNewsDetailInfo rssNewsDetail){
		RssFavoriteInfo rssFavoriteInfo = null;
		
		if(rssNewsDetail != null){
			rssFavoriteInfo = new RssFavoriteInfo();
			
			rssFavoriteInfo.setAbstracts(rssNewsDetail.getDescription());
			rssFavoriteInfo.setArticle(rssNewsDetail.getArticle());
			rssFavoriteInfo.setCover(rssNewsDetail.getAdrCover());
			rssFavoriteInfo.setInsertTime(rssNewsDetail.getInsertTime());
			rssFavoriteInfo.setNewsId(rssNewsDetail.getId());
			rssFavoriteInfo.setPubData(rssNewsDetail.getPubDate());
			rssFavoriteInfo.setTitle(rssNewsDetail.getTitle());
			rssFavoriteInfo.setResourceType(rssNewsDetail.getResourceType());
			rssFavoriteInfo.setSource(rssNewsDetail.getSource());
			rssFavoriteInfo.setSourceUrl(rssNewsDetail.getSourceUrl());
		}
		
		return rssFavoriteInfo;
	}
	
	/**
	 * Converts a cloud subscription into a collection entry. The pub date becomes the entry date,
	 * scribeType is stored as the resource type, and lastUpdate, order and readOffline are reset
	 * to 0.
	 */
	public static RssCollectionsInfo RssCloudSubscriptionInfo2RssCollectionsInfo(RssCloudSubscriptionInfo rssCloudSubscriptionInfo){
		RssCollectionsInfo rssCollectionsInfo = null;
		
		if(rssCloudSubscriptionInfo != null){
			rssCollectionsInfo = new RssCollectionsInfo();
			
			rssCollectionsInfo.setDate(rssCloudSubscriptionInfo.getPubDate());
			// Types 2 and 3 keep their remote cover, others use the local image path
			String imgFilePath = PathUtil.getImgFolderPath() + File.separator + rssCloudSubscriptionInfo.getUuid();
			if(rssCloudSubscriptionInfo.getScribeType() == 2 || rssCloudSubscriptionInfo.getScribeType() == 3){
				rssCollectionsInfo.setCover(rssCloudSubscriptionInfo.getCover());
			} else {
				rssCollectionsInfo.setCover(imgFilePath);
			}
			
			rssCollectionsInfo.setLastUpdate(0);
			rssCollectionsInfo.setOrder(0);
			rssCollectionsInfo.setReadOffline(0);
			rssCollectionsInfo.setResourceType(rssCloudSubscriptionInfo.getScribeType());
			// The site id prefers a non-empty uuid and falls back to dxid. When uuid is null or
			// empty and dxid is null, no site id is set at all.
			if(rssCloudSubscriptionInfo.getUuid() != null && !rssCloudSubscriptionInfo.getUuid().equals("")){
				rssCollectionsInfo.setSiteId(rssCloudSubscriptionInfo.getUuid());
			} else if(rssCloudSubscriptionInfo.getDxid() != null){
				rssCollectionsInfo.setSiteId(rssCloudSubscriptionInfo.getDxid());
			}
			
			rssCollectionsInfo.setSiteName(rssCloudSubscriptionInfo.getName());
		}
		
		return rssCollectionsInfo;
	}
	
	/**
	 * Builds a channel from an NPChannelInfo with a fixed category-name literal and resource type
	 * 2. Unlike the other channel conversions, it also copies sorder.
	 */
	public static RssChannelInfo NPChannelInfo2RssChannelInfo(NPChannelInfo npChannelInfo){
		RssChannelInfo rssChannelInfo = null;
		
		if(npChannelInfo != null){
			rssChannelInfo = new RssChannelInfo();
			
			rssChannelInfo.setCataName("报纸");
			rssChannelInfo.setChannel(npChannelInfo.getNpName());
			rssChannelInfo.setUuid(npChannelInfo.getDxid());
			rssChannelInfo.setImgUrl(npChannelInfo.getCover());
			rssChannelInfo.setSorder(npChannelInfo.getSorder());
			rssChannelInfo.setResourceType(2);
		}
		
		return rssChannelInfo;
	}
    
    /**
     * Video channels get resource type 3; the series id is stored as the cata name and the author
     * as the video owner.
     */
    public static RssChannelInfo VideoChannelInfo2RssChannelInfo(VideoChannelInfo videoChannelInfo){
        RssChannelInfo rssChannelInfo = null;
        
        if(videoChannelInfo != null){
            rssChannelInfo = new RssChannelInfo();
            
            rssChannelInfo.setCataName(videoChannelInfo.getSeriesId());
            rssChannelInfo.setChannel(videoChannelInfo.getVideoName());
            rssChannelInfo.setImgUrl(videoChannelInfo.getCover());
            rssChannelInfo.setUuid(videoChannelInfo.getDxid());
            rssChannelInfo.setResourceType(3);
            rssChannelInfo.setVideoOwner(videoChannelInfo.getAuthor());
        }
        
        return rssChannelInfo;
    }
    
    /**
     * Audio channels get resource type 4 and reuse the video-owner field for the author; no image
     * URL is set.
     */
    public static RssChannelInfo AudioChannelInfo2RssChannelInfo(AudioChannelInfo audioChannelInfo){
        RssChannelInfo rssChannelInfo = null;
        
        if(audioChannelInfo != null){
            rssChannelInfo = new RssChannelInfo();
            
            rssChannelInfo.setCataName(audioChannelInfo.getCataid());
            rssChannelInfo.setChannel(audioChannelInfo.getName());
            rssChannelInfo.setUuid(audioChannelInfo.getDxid());
            rssChannelInfo.setResourceType(4);
            rssChannelInfo.setVideoOwner(audioChannelInfo.getAuthor());
        }
        
        return rssChannelInfo;
    }
    
    
}
