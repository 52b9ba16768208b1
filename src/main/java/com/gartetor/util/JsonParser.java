package com.gartetor.util;

import com.elnoren.other.document.Book;
import com.elnoren.other.document.Global;
import com.gartetor.document.LoginResultInfo;
import com.gartetor.document.NPAreaInfo;
import com.gartetor.document.NPChannelInfo;
import com.gartetor.document.PersonalCenterInfo;
import com.gartetor.document.PersonalInfoModifyResult;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssCloudSubscriptionInfo;
import com.gartetor.document.RssNewsDetailInfo;
import com.gartetor.document.RssPageInfo;
import com.gartetor.document.VideoChannelInfo;
import com.gartetor.document.WebAppInfo;
import com.gartetor.school.AccountInfo;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.school.document.CityInfo;
import com.gartetor.school.document.SchoolInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * Parses the servers' JSON replies. Each reply is {"result":1,"msg":{...}} with lower-case keys;
 * a result other than 1 is a failure.
 */
public class JsonParser {

	/** The envelope's msg, or null when the text is missing, malformed or reports a failure. */
	public static JSONObject getMsg(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			return obj.optInt("result") == 1 ? obj.optJSONObject("msg") : null;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	// 我的图书馆

	/**
	 * Fills webApps from the bound-apps reply (msg.apps). Returns 1 on success, 0 on failure.
	 */
	public static int getWebAppsAndAccounts(String json, List<WebAppInfo> webApps, List<AccountInfo> accounts) {
		JSONObject msg = getMsg(json);
		JSONArray apps = msg == null ? null : msg.optJSONArray("apps");
		if (apps == null) {
			return 0;
		}
		for (int i = 0; i < apps.length(); i++) {
			JSONObject a = apps.optJSONObject(i);
			WebAppInfo app = new WebAppInfo();
			app.setId(a.optString("id"));
			app.setName(a.optString("name"));
			app.setUrl(a.optString("url"));
			app.setAvailable(a.optInt("available"));
			app.setNeedLogin(a.optInt("needlogin"));
			app.setNeedRegist(a.optInt("needregist"));
			app.setAccountId(a.optInt("accountid"));
			app.setFocus(a.optInt("focus"));
			app.setUseClientTool(a.optInt("useclienttool"));
			app.setWebApp(a.optBoolean("iswebapp"));
			app.setPhoneLogo(a.optString("phonelogo"));
			app.setPhoneLogoH(a.optString("phonelogoh"));
			webApps.add(app);
		}
		return 1;
	}

	// RSS 阅读与云订阅

	/**
	 * Fills items from a page of a channel (msg.itemList) and returns the page's count and number
	 * of pages, or null when the page can't be read.
	 */
	public static RssPageInfo getRssChannelItems(String url, List<RssChannelItemInfo> items) {
		return getPage(url, "itemList", o -> {
			RssChannelItemInfo item = new RssChannelItemInfo();
			setRssItem(item, o);
			items.add(item);
		});
	}

	/** A newspaper's page has the reply of a channel's page; each item's link is its article. */
	public static RssPageInfo getNPChannelItems(String url, List<RssChannelItemInfo> items) {
		return getRssChannelItems(url, items);
	}

	/** The article (msg.item), or null when it can't be read. */
	public static RssNewsDetailInfo getRssNewsDetailInfo(String url) {
		JSONObject msg = getMsg(NetUtil.getString(url));
		JSONObject item = msg == null ? null : msg.optJSONObject("item");
		if (item == null) {
			return null;
		}
		RssNewsDetailInfo detail = new RssNewsDetailInfo();
		setRssItem(detail, item);
		detail.setArticle(item.optString("article"));
		return detail;
	}

	private static void setRssItem(RssChannelItemInfo item, JSONObject o) {
		item.setId(o.optString("id"));
		item.setChnlUuid(o.optString("chnluuid"));
		item.setTitle(o.optString("title"));
		item.setDescription(o.optString("description"));
		item.setPubDate(o.optString("pubdate"));
		item.setIphCover(o.optString("iphcover"));
		item.setAdrCover(o.optString("adrcover"));
		item.setLink(o.optString("link"));
		item.setResourceType(o.optInt("resourcetype"));
		item.setSource(o.optString("source"));
		item.setSourceUrl(o.optString("sourceurl"));
		item.setInsertTime(o.optLong("inserttime"));
		item.setAuthor(o.optString("author"));
	}

	/**
	 * Fills subscriptions from the logged-in user's cloud list (msg.scribes). Returns 1 when it
	 * was read, 2 when not (no session, no network): the caller then keeps its local list.
	 */
	public static int getRssCloudSubscriptions(String url, List<RssCloudSubscriptionInfo> subscriptions) {
		JSONObject msg = getMsg(NetUtil.getString(url));
		JSONArray scribes = msg == null ? null : msg.optJSONArray("scribes");
		if (scribes == null) {
			return 2;
		}
		for (int i = 0; i < scribes.length(); i++) {
			JSONObject o = scribes.optJSONObject(i);
			RssCloudSubscriptionInfo info = new RssCloudSubscriptionInfo();
			info.setScribeType(o.optInt("scribetype"));
			info.setUuid(o.optString("uuid"));
			info.setDxid(o.optString("dxid"));
			info.setName(o.optString("name"));
			info.setCover(o.optString("cover"));
			info.setPubDate(o.optString("pubdate"));
			subscriptions.add(info);
		}
		return 1;
	}

	/** Whether the server took a subscribe or unsubscribe request. */
	public static boolean getRssCloudActionResult(String url) {
		return getMsg(NetUtil.getString(url)) != null;
	}

	// 我的报纸、视频、有声读物与内容中心

	/** Fills nps from a page of newspapers (msg.nps); null when the page can't be read. */
	public static RssPageInfo getNPChannelList(String url, List<NPChannelInfo> nps) {
		return getPage(url, "nps", o -> {
			NPChannelInfo np = new NPChannelInfo();
			np.setDxid(o.optString("dxid"));
			np.setNpName(o.optString("npname"));
			np.setCover(o.optString("cover"));
			np.setSorder(o.optInt("sorder"));
			nps.add(np);
		});
	}

	/** Fills areas from the newspaper areas (msg.areas); false when they can't be read. */
	public static boolean getNPAreaList(String url, List<NPAreaInfo> areas) {
		return getPage(url, "areas", o -> {
			NPAreaInfo area = new NPAreaInfo();
			area.setAreaId(o.optInt("areaid"));
			area.setAreaName(o.optString("areaname"));
			areas.add(area);
		}) != null;
	}

	/** Fills videos from a page of video or audio channels (msg.videos); null when the page can't be read. */
	public static RssPageInfo getVideoChannelList(String url, List<VideoChannelInfo> videos) {
		return getPage(url, "videos", o -> {
			VideoChannelInfo video = new VideoChannelInfo();
			video.setDxid(o.optString("dxid"));
			video.setVideoName(o.optString("videoname"));
			video.setCover(o.optString("cover"));
			video.setSeriesId(o.optString("seriesid"));
			video.setAuthor(o.optString("author"));
			videos.add(video);
		});
	}

	/** Hands each entry of a page's list (msg.key) on; the page's count and number of pages, or null when the page can't be read. */
	private static RssPageInfo getPage(String url, String key, Consumer<JSONObject> entry) {
		JSONObject msg = getMsg(NetUtil.getString(url));
		if (msg == null) {
			return null;
		}
		JSONArray list = msg.optJSONArray(key);
		for (int i = 0; list != null && i < list.length(); i++) {
			entry.accept(list.optJSONObject(i));
		}
		RssPageInfo page = new RssPageInfo();
		page.setCount(msg.optInt("count"));
		page.setTotalPage(msg.optInt("totalpage"));
		page.setNumPerPage(msg.optInt("pagesize"));
		return page;
	}

	// 设置

	/**
	 * Fills list from the personal-centre reply (msg.links: showname, opaclendurl). Returns 1 when
	 * it was read, 0 when not.
	 */
	public static int getPersonalCenterUrl(String url, ArrayList<PersonalCenterInfo> list) {
		JSONObject msg = getMsg(NetUtil.getString(url));
		JSONArray links = msg == null ? null : msg.optJSONArray("links");
		if (links == null) {
			return 0;
		}
		for (int i = 0; i < links.length(); i++) {
			JSONObject o = links.optJSONObject(i);
			list.add(new PersonalCenterInfo(o.optString("showname"), o.optString("opaclendurl")));
		}
		return 1;
	}

	/** Puts the newest version's name, notes and download address (msg.vername, updateinfo, downloadurl) in Global. */
	public static void getUpdateVersion(String url) {
		JSONObject msg = getMsg(NetUtil.getString(url));
		if (msg != null) {
			Global.verName = msg.optString("vername");
			Global.updateInfo = msg.optString("updateinfo");
			Global.downloadUrl = msg.optString("downloadurl");
		}
	}

	// 登录、账号、学校

	/**
	 * The login reply: result 1 with the account in msg, 2 when the server asks for phone and
	 * e-mail (msg holds accountid and regcode), otherwise the error code in errorMsg. The
	 * complete-info and e-mail replies have the same form.
	 */
	public static LoginResultInfo getLoginResultInfo(String url) {
		LoginResultInfo info = new LoginResultInfo();
		try {
			JSONObject obj = new JSONObject(NetUtil.getString(url));
			info.setResult(obj.optInt("result"));
			info.setErrorCode(obj.optString("errorMsg"));
			JSONObject msg = obj.optJSONObject("msg");
			if (msg != null) {
				info.setAccountId(msg.optInt("accountid"));
				info.setRegCode(msg.optString("regcode"));
				info.setName(msg.optString("name"));
				info.setDepartment(msg.optString("department"));
				info.setPhoneNumber(msg.optLong("phone"));
				info.setEmail(msg.optString("email"));
				info.setNameEditable(msg.optBoolean("nameeditable"));
				info.setDepartmentEditable(msg.optBoolean("departmenteditable"));
				info.setPhoneEditable(msg.optBoolean("phoneeditable"));
				info.setEmailEditable(msg.optBoolean("emaileditable"));
			}
		} catch (JSONException | NullPointerException e) {
			L.e("JsonParser", "login reply: " + e);
		}
		return info;
	}

	public static LoginResultInfo getCompleteResultInfo(String url) {
		return getLoginResultInfo(url);
	}

	public static LoginResultInfo getEmailCompleteResultInfo(String url) {
		return getLoginResultInfo(url);
	}

	/** null when the server cannot be read */
	public static PersonalInfoModifyResult getPersonInfoModifyResult(String url) {
		try {
			JSONObject obj = new JSONObject(NetUtil.getString(url));
			return new PersonalInfoModifyResult(obj.optInt("result"), obj.optString("msg", obj.optString("errorMsg")));
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/** The school list's version (msg.version), or null. */
	public static String getSchoolListVersion(String url) {
		JSONObject msg = getMsg(NetUtil.getString(url));
		return msg == null ? null : msg.optString("version", null);
	}

	/**
	 * Fills the areas, cities and schools of the school list (msg.areas, msg.citys, msg.schools).
	 * Returns 1 on success, 0 on failure.
	 */
	public static int getSchoolList(String url, List<AreaInfo> areas, List<CityInfo> citys, List<SchoolInfo> schools) {
		JSONObject msg = getMsg(NetUtil.getString(url));
		if (msg == null) {
			return 0;
		}
		JSONArray a = msg.optJSONArray("areas");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			areas.add(new AreaInfo(o.optInt("id"), o.optString("logo"), o.optString("name"), o.optString("domain"),
					o.optString("bookdomain"), o.optString("engdomain"), o.optString("jourdomain"),
					o.optString("npdomain"), o.optString("qwdomain"), o.optString("wapdomain")));
		}
		a = msg.optJSONArray("citys");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			CityInfo city = new CityInfo(o.optInt("id"), o.optString("name"), o.optString("pinyin"),
					o.optString("simpin"), o.optInt("parentid"));
			city.setLevel(o.optInt("level"));
			citys.add(city);
		}
		a = msg.optJSONArray("schools");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			SchoolInfo school = new SchoolInfo(o.optInt("id"), o.optString("name"), o.optString("logo"),
					o.optString("opacurl"), o.optString("domain"), o.optInt("areaid"), o.optInt("cityid"),
					o.optString("usernamenote"), o.optString("passwordnote"), o.optString("loginnote"),
					o.optString("extendfield"));
			school.setPinyin(o.optString("pinyin"));
			school.setSimPin(o.optString("simpin"));
			schools.add(school);
		}
		return 1;
	}

	// 网络应用、最美图书馆

	/** The page's return URL from a login notice ({"backurl":...}), or null. */
	public static String getLoginCallbackUrlParams(String message) {
		try {
			return new JSONObject(message).optString("backurl", null);
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * The book a page hands over to download ({"ssid","title","author","publisher","publishdate",
	 * "pagenum","booktype","bookprotocol","pdzurl","cover"}), or null.
	 */
	public static Book parseWebBook(String message) {
		try {
			JSONObject o = new JSONObject(message);
			Book book = new Book();
			book.ssid = o.getInt("ssid");
			book.title = o.optString("title");
			book.author = o.optString("author");
			book.publisher = o.optString("publisher");
			book.publishdate = o.optString("publishdate");
			book.pageNum = o.optInt("pagenum");
			book.bookType = o.optInt("booktype");
			book.bookProtocol = o.optString("bookprotocol", null);
			book.pdzUrl = o.optString("pdzurl", null);
			book.cover = o.optString("cover", null);
			return book;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/** Appends the awards' HTML (msg.awards) to info. Returns 0 when there are none or none could be read. */
	public static int getAwardsInfo(String url, StringBuffer info) {
		JSONObject msg = getMsg(NetUtil.getString(url));
		String awards = msg == null ? "" : msg.optString("awards");
		info.append(awards);
		return awards.isEmpty() ? 0 : 1;
	}

	/**
	 * Puts the activity's des, reward, startTime, endTime and image (msg.des, reward, starttime,
	 * endtime, image) in info. Returns 1 on success, 0 on failure.
	 */
	public static int getBestLibrariesAboutnfo(String url, HashMap<String, StringBuffer> info) {
		JSONObject msg = getMsg(NetUtil.getString(url));
		if (msg == null) {
			return 0;
		}
		for (String key : new String[] { "des", "reward", "startTime", "endTime", "image" }) {
			info.put(key, new StringBuffer(msg.optString(key.toLowerCase())));
		}
		return 1;
	}
}
