package com.gartetor.scholarship.util;

import com.gartetor.document.BookDetailUrlInfo;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.document.DocumentTransferInfo;
import com.gartetor.scholarship.document.JournalDetailInfo;
import com.gartetor.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches and parses the academic resource servers' replies, in the envelope
 * {"result":1,"msg":{...}} with lower-case keys.
 */
public class JsonParser {

	private static JSONObject getMsg(String url) {
		return com.gartetor.util.JsonParser.getMsg(NetUtil.getString(url));
	}

	/**
	 * Adds one map a result (msg.list), the SearchResultInfo under "resultInfo", and returns the
	 * total hit count (msg.hitcount), 0 when the request fails.
	 */
	public static int getSearchResultList(String url, ArrayList<Map<String, Object>> list) {
		JSONObject msg = getMsg(url);
		if (msg == null) {
			return 0;
		}
		JSONArray items = msg.optJSONArray("list");
		for (int i = 0; items != null && i < items.length(); i++) {
			SearchResultInfo info = new SearchResultInfo();
			setSearchResultInfo(info, items.optJSONObject(i));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("resultInfo", info);
			list.add(map);
		}
		return msg.optInt("hitcount");
	}

	public static int getSearchResultJourList(String url, ArrayList<Map<String, Object>> list) {
		return getSearchResultList(url, list);
	}

	/**
	 * Adds the links (msg.urls) to list and copies the book's own fields (msg.info) into info.
	 * Returns the reply's text, null when the request fails.
	 */
	public static String getISBNDetailUrl(String url, List<BookDetailUrlInfo> list, SearchResultInfo info) {
		String json = NetUtil.getString(url);
		JSONObject msg = com.gartetor.util.JsonParser.getMsg(json);
		if (msg != null) {
			setSearchResultInfo(info, msg.optJSONObject("info"));
			JSONArray urls = msg.optJSONArray("urls");
			for (int i = 0; urls != null && i < urls.length(); i++) {
				JSONObject o = urls.optJSONObject(i);
				BookDetailUrlInfo urlInfo = new BookDetailUrlInfo();
				urlInfo.setEpuburl(o.optString("epuburl", null));
				urlInfo.setReadurl(o.optString("readurl", null));
				urlInfo.setDownurl(o.optString("downurl", null));
				urlInfo.setGcurl(o.optString("gcurl", null));
				urlInfo.setOthergcurl(o.optString("othergcurl", null));
				urlInfo.setRecommendBuyUrl(o.optString("recommendbuyurl", null));
				urlInfo.setFirsturl(o.optString("firsturl", null));
				urlInfo.setCommenturl(o.optString("commenturl", null));
				list.add(urlInfo);
			}
		}
		return json;
	}

	/**
	 * The first link record of a journal article, null when there is none. The article's fields
	 * are copied into info only when withInfo is set.
	 */
	public static BookDetailUrlInfo getJourForeignDetailUrl(String url, SearchResultInfo info, boolean withInfo) {
		List<BookDetailUrlInfo> list = new ArrayList<BookDetailUrlInfo>();
		getISBNDetailUrl(url, list, withInfo ? info : new SearchResultInfo());
		return list.isEmpty() ? null : list.get(0);
	}

	/** The page images of a journal article, null when the request fails. */
	public static JournalDetailInfo getJourDetailInfo(String url) {
		JSONObject msg = getMsg(url);
		if (msg == null) {
			return null;
		}
		JournalDetailInfo info = new JournalDetailInfo();
		info.setPage(msg.optString("page", null));
		info.setSsnum(msg.optString("ssnum", null));
		info.setKname(msg.optString("kname", null));
		info.setAuthor(msg.optString("author", null));
		info.setAuthorUnit(msg.optString("authorunit", null));
		info.setPublishDate(msg.optString("publishdate", null));
		return info;
	}

	/** 1 when the server took the request, else 0. */
	public static int visitForResult(String url) {
		return getMsg(url) != null ? 1 : 0;
	}

	/** The delivery server's code and message; without an answer the code is -1. */
	public static DocumentTransferInfo documentTransfer(String url) {
		DocumentTransferInfo info = new DocumentTransferInfo();
		JSONObject msg = getMsg(url);
		info.setCode(msg == null ? -1 : msg.optInt("code"));
		info.setMsg(msg == null ? "文献传递失败，请检查网络" : msg.optString("msg"));
		return info;
	}

	private static void setSearchResultInfo(SearchResultInfo info, JSONObject o) {
		if (o == null) {
			return;
		}
		info.setDxid(o.optString("dxid", null));
		info.setSsnum(o.optString("ssnum", null));
		info.setTitle(o.optString("title", null));
		info.setAuthor(o.optString("author", null));
		info.setPublisher(o.optString("publisher", null));
		info.setYear(o.optString("year", null));
		info.setIsbn(o.optString("isbn", null));
		info.setPages(o.optString("pages", null));
		info.setIntroduce(o.optString("introduce", null));
		info.setCoverUrl(o.optString("coverurl", null));
		info.setDetailUrl(o.optString("detailurl", null));
		info.setKname(o.optString("kname", null));
		info.setQiHao(o.optString("qihao", null));
		info.setKeyword(o.optString("keyword", null));
		info.setFrom(o.optString("from", null));
		info.setUrl(o.optString("url", null));
		info.setFirsturl(o.optString("firsturl", null));
		info.setReaderUrl(o.optString("readerurl", null));
	}
}
