/*
 * Fetches a URL and turns the "msg" object of its JSON response into app beans, appending them to
 * a list the caller supplies. All three parsers share getMsg, which fetches synchronously on the
 * calling thread. When getMsg yields null they report failure as a zero page count, -1 or false,
 * and leave the list untouched. Missing fields read as empty strings or 0 through the opt
 * accessors.
 */
package com.elnoren.video.parser;

import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.PageInfo;
import com.elnoren.video.document.VideoSeriesInfo;
import com.gartetor.document.NamedInfo;
import com.gartetor.util.JsonParser;
import com.gartetor.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 解析视频模块的接口数据，格式为 {"result":1,"msg":{"totalpage":n,…}}
 */
public class VideoJsonParser {

	/**
	 * 音频的一页剧集：msg {"audioid","totalpage","itemList":[{dxid,itemname,mpepath}]}。失败时总页数为0，不返回null。
	 */
	public static PageInfo getAudioItemInfo2(String url, List<SSVideoPlayListBean> list) {
		PageInfo pageInfo = new PageInfo();
		JSONObject msg = getMsg(url);
		if (msg != null) {
			pageInfo.setTotalPage(msg.optInt("totalpage"));
			JSONArray items = msg.optJSONArray("itemList");
			// The null check in the loop condition turns a missing itemList into zero iterations
			// rather than an exception.
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				SSVideoPlayListBean bean = new SSVideoPlayListBean();
				// The series id comes from the page-level audioid, so every bean on this page
				// shares it.
				bean.setStrSeriesId(msg.optString("audioid"));
				bean.setStrVideoId(item.optString("dxid"));
				bean.setStrVideoName(item.optString("itemname"));
				bean.setStrVideoRemoteUrl(item.optString("mpepath"));
				// Type and current-play flags are fixed at 1 for every audio item.
				bean.setnVideoType(1);
				bean.setnCurrentPlay(1);
				list.add(bean);
			}
		}
		return pageInfo;
	}

	/**
	 * 视频系列列表（公开课、微视频）：msg {"totalpage","list":[{videoid,videoname,lecturer,instructors,summary,videocover}]}。返回总页数，失败时-1。
	 */
	public static int getVideoSeriesList(String url, List<VideoSeriesInfo> list) {
		JSONObject msg = getMsg(url);
		if (msg == null) {
			return -1;
		}
		JSONArray items = msg.optJSONArray("list");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			VideoSeriesInfo info = new VideoSeriesInfo();
			info.setSerid(item.optString("videoid"));
			info.setTitle(item.optString("videoname"));
			info.setKeySpeaker(item.optString("lecturer"));
			info.setInstitution(item.optString("instructors"));
			info.setAbstracts(item.optString("summary"));
			info.setCover(item.optString("videocover"));
			list.add(info);
		}
		// A msg without totalpage yields 0 here; -1 is returned only when msg itself is missing.
		return msg.optInt("totalpage");
	}

	/** 分类：msg {"list":[{id,name}]}。失败时返回false */
	public static boolean getCataList(String url, List<NamedInfo> list) {
		JSONObject msg = getMsg(url);
		JSONArray items = msg == null ? null : msg.optJSONArray("list");
		for (int i = 0; items != null && i < items.length(); i++) {
			NamedInfo info = new NamedInfo();
			info.setId(items.optJSONObject(i).optInt("id"));
			info.setName(items.optJSONObject(i).optString("name"));
			list.add(info);
		}
		// Success means only that msg was present; an empty or missing list still returns true
		// with nothing added.
		return msg != null;
	}

	/**
	 * Every parser treats a null result here as failure.
	 */
	private static JSONObject getMsg(String url) {
		return JsonParser.getMsg(NetUtil.getString(url));
	}
}
