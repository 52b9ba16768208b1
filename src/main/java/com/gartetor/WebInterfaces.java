package com.gartetor;

import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.util.L;
import com.gartetor.util.StatWrapper;

public class WebInterfaces {

	/**
	 * Concatenated into RSS_CHANNEL_URL and RESOURCE_NP_SEARCH_URL when those fields are
	 * initialized, so assigning it directly leaves both templates unchanged; go through
	 * resetDescriptionLength instead.
	 */
	public static String DESCRIPLENGTH = "100";
	
	/**
	 * Same endpoint as URL_SCHOOLLIST, with the extra query parameter vsAll=true.
	 */
	public static String URL_SCHOOLCOUNT = "http://m.service.example/apis/unit/appSchools.jspx?vsAll=true";
	
	public static String URL_SCHOOLLIST = "http://m.service.example/apis/unit/appSchools.jspx";

	public static String DOMAIN = "m.service.example";

	public static String BOOK_DOMAIN = "book.m.service.example";

	public static String ENG_DOMAIN = "eng.m.service.example";

	public static String JOUR_DOMAIN = "jour.m.service.example";

	public static String NP_DOMAIN = "newspaper.m.service.example";

	public static String QW_DOMAIN = "qw.m.service.example";
	
	public static String WAP_DOMAIN = "mc.m.service.example";

	public static String LOGIN_URL = "http://" + DOMAIN + "/%d?xc=4&backurl=";

	/**
	 * Arguments are the school id (int), then username and password; String.format does no URL
	 * encoding, so callers must encode values that contain reserved characters before passing
	 * them.
	 */
	public static String LOGIN_PARAM = "http://" + WAP_DOMAIN + "/api/phone/opacLogin.jspx?schoolid=%d&userType=0&username=%s&password=%s";
	
	public static String LOGIN_PARAM_PC = "http://" + WAP_DOMAIN +
			"/user/login/loginForm.jspx?schoolid=%d&userType=0&username=%s&password=%s";

	/**
	 * Takes ten arguments in this order: regCode, opacCode and opacPin as strings, schoolid as an
	 * int, then phone, email, displayname, rcvType, rcvSmsstartHour and rcvSmsendHour as strings;
	 * userName, passWord, regPassWord, department and duty are always sent empty.
	 */
	public static String LOGIN_COMPLETE = "http://" + WAP_DOMAIN + "/api/phone/opacRegist.jspx?regCode=%s&userinfo.opacCode=%s&userinfo.opacPin=%s"
			+ "&schoolid=%d&userinfo.phone=%s&userinfo.email=%s&userinfo.userName=&userinfo.passWord=&regPassWord=&userinfo.displayname=%s"
			+ "&userinfo.department=&userinfo.duty=&userinfo.rcvType=%s&userinfo.rcvSmsstartHour=%s&userinfo.rcvSmsendHour=%s";
	
	public static String LOGIN_EMAIL_COMPLETE =   "http://" + WAP_DOMAIN + "/api/user/prefectEmail.jspx?email=%s";
	
	public static String PERSONAL_INFO_MODIFY_URL = "http://" + WAP_DOMAIN + "/api/user/editUserInfo.jspx?userinfo.phone=%s&userinfo.email=%s&userinfo.displayname=%s&userinfo.department=%s";

	public static String UPDATE_VERSION_URL = "http://mc.m.service.example/apis/other/apkInfo.jspx?apkid=%s";

	public static String UPDATE_VERSION_URL_PAD = "http://m.service.example/api/app/showVersion.jspx?type=pad";

	public static String URL_CHAPTER = "http://m.portal.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=book";

	public static String URL_HOTBOOK = "http://m.service.example/apis/ird/reco.jspx?channel=book&start=&end=";

	public static String URL_JOURNAL = "http://m.portal.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=jour";

	public static String URL_NEWSPAPER = "http://m.portal.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=np";

	public static String URL_VIDEO = "http://www.video.example/ipad/getdata.aspx?action=hot&page=1&count=20&u=&type=2";

	public static String URL_HOMENEWS = "http://m.portal.example/api/group/phoneAreaSchoolInfo.jspx?schoolid=%d";

	/**
	 * Only the search word is a placeholder; the string ends at "p.pageNum=", so the page number
	 * is appended after formatting. The same holds for WEBPAGE_SEARCH_URL.
	 */
	public static String NEWS_SEARCH_URL = "http://dx.search.example:8181/news/majax.jhtml?sw=%s&p.pageSize=10&p.pageNum=";

	public static String WEBPAGE_SEARCH_URL = "http://dx.search.example:8181/webpage/majax.jhtml?sw=%s&p.pageSize=10&p.pageNum=";

	/**
	 * Built from WAP_DOMAIN when the class loads; resetInterfaces does not rebuild this template,
	 * or the NEW, SEARCH, AWARDS_INFO and ACTIVITY_DESCRIBE ones, so they keep the host that was
	 * in effect at load time.
	 */
	public static String BESTLIBS_RANK_URL = "http://" + WAP_DOMAIN + "/apis/activity/superPosters.jspx?page=%d&pageSize=%d";
	
	public static String ADD_TO_PRAISE = "http://" + WAP_DOMAIN + "/apis/activity/addGoodPoster.jspx?posterId=%d";
	
	public static String BESTLIBS_MY_URL = "http://" + WAP_DOMAIN + "/apis/activity/myPosters.jspx?page=%d&pageSize=%d";

	public static String BESTLIBS_NEW_URL = "http://" + WAP_DOMAIN + "/apis/activity/newPosters.jspx?page=%d&pageSize=%d";

	public static String BESTLIBS_SEARCH_URL = "http://" + WAP_DOMAIN + "/apis/activity/searchPosters.jspx?page=%d&pageSize=%d&sw=%s";

	public static String BESTLIBS_CANUPLOAD_URL = "http://" + WAP_DOMAIN + "/apis/activity/canUpload.jspx";
	
	public static String BESTLIBS_CANUPLOAD_URL2 = "http://" + WAP_DOMAIN + "/apis/activity/canUpload.jspx&fileLength=%s";

	public static String BESTLIBS_UPLOAD_URL = "http://" + WAP_DOMAIN + "/apis/activity/uploadPoster.jspx";
	
	public static String BESTLIBS_AWARDS_INFO = "http://" + WAP_DOMAIN + "/apis/activity/rewards.jspx";
	
	public static String BESTLIBS_DELETE_POSTER = "http://" + WAP_DOMAIN + "/apis/activity/delMyPoster.jspx?&id=%d";
	
	public static String BESTLIBS_ACTIVITY_DESCRIBE = "http://" + WAP_DOMAIN + "/apis/activity/describe.jspx";

	/**
	 * Unlike the *_DOMAIN fields, this base already includes the scheme, and resetInterfaces never
	 * changes it, so every template built on it stays on this host.
	 */
	public static String RSS_BASE_URL = "http://m.service.example";

	public static String RESOURCE_CATAGORY_URL = RSS_BASE_URL + "/api/rss/resourceCataList.jspx";

	public static String RSS_CHANNEL_LIST_URL = RSS_BASE_URL + "/api/rss/rssCataChannelList.jspx?cataid=%s&cpage=%d";
	public static String RSS_CHANNEL_LIST_NUM_URL = RSS_BASE_URL + "/api/rss/rssCataChannelList.jspx?cataid=%s&cpage=%d&pagesHelper.pageSize=%d";

	/**
	 * Format with the channel uuid and the page number; the page size is fixed at 20, and with the
	 * default length the URL ends "descripLen=100".
	 */
	public static String RSS_CHANNEL_URL = "http://content.m.service.example/rss/channel.jspx?uuid=%s&cpage=%d&pageSize=20&descripLen="+DESCRIPLENGTH;

	public static String RSS_NEWS_DETAIL_URL = "http://content.m.service.example/rss/item.jspx?id=%s";

	public static String SUPERLIB_DOWNLOAD_URL = "http://static.apk.hiapk.com/html/2012/11/1006655.html";

	public static String RSS_SHUCANG_URL = "http://www.shucang.org/s/index.php";

	public static String RSS_CHANNEL_NEW_COVER = "http://content.m.service.example/rss/channelNewCover.jspx?uuid=%s";

	public static String RSS_CLOUD_UPDATE_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/showUserScribes.jspx";

	public static String RSS_CLOUD_ADD_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/addScribe.jspx?type=rss&cataid=%s&uuid=%s";

	public static String RSS_CLOUD_DEL_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/cancelScribe.jspx?type=rss&uuid=%s";

	public static String NORMAL_CLOUD_ADD_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/addScribe.jspx?type=%s&dxid=%s";

	public static String NORMAL_CLOUD_DEL_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/cancelScribe.jspx?type=%s&dxid=%s";

	public static String RSS_CLOUD_UPDATE_FAVORITE = "";

	/**
	 * Takes a news id and a page number; the page size of 20 and the unitid are fixed, and
	 * descripLen comes from DESCRIPLENGTH. resetDescriptionLength rebuilds this template.
	 */
	public static String RESOURCE_NP_SEARCH_URL = "http://newspaper.m.service.example/views/specific/mobilejson/searchlastnps.jsp?newid=%s&cpage=%d&pageSize=20&descripLen="+DESCRIPLENGTH
			+ "&unitid=4518&enc=ENC_PLACEHOLDER&json=mjson";

	public static String RESOURCE_NP_ARTICLE_URL = "http://newspaper.m.service.example/views/specific/mobilejson/searchlastnpdetail.jsp?newid=%s&id=%s&unitid=4518&enc=ENC_PLACEHOLDER&json=mjson";

	/**
	 * Only a query-string suffix with no host or path; a caller appends it to a URL that it has
	 * already built.
	 */
	public static String RESOURCE_NP_ARTICLE_URL_UNLOGIN = "&unitid=4518&enc=ENC_PLACEHOLDER&json=mjson";

	public static String RESOURCE_NP_URL = RSS_BASE_URL + "/api/ird/showAllNP.jspx";

	/**
	 * Appends "?" to RESOURCE_NP_URL, so that base must stay free of its own query string; the
	 * page size is fixed at 24, the same as RESOURCE_NP_HOT and RESOURCE_NP_LOCATION.
	 */
	public static String RESOURCE_NP_URL_PAGE = RESOURCE_NP_URL + "?cpage=%d&pagesHelper.pageSize=24";

	public static String RESOURCE_NP_HOT = RESOURCE_NP_URL + "?hot=true&cpage=%d&pagesHelper.pageSize=24";

	public static String RESOURCE_NP_AREA_INFO = RSS_BASE_URL + "/api/ird/showNpArea.jspx";

	public static String RESOURCE_NP_LOCATION = RSS_BASE_URL + "/api/ird/showNpsByArea.jspx?areaid=%s&cpage=%d&pagesHelper.pageSize=24";

	public static String WEB_APP_LIST_URL = "http://m.service.example/apis/duxiu/extendfield.jspx?schoolid=%d";
	
	public static String RESOURCE_VIDEO_CATA_URL = RSS_BASE_URL + "/api/ird/showVideoCata.jspx";

	public static String RESOURCE_VIDEO_CONTENT_URL = RSS_BASE_URL + "/api/ird/showVideoList.jspx?cataid=%s&cpage=%d&pagesHelper.pageSize=20&type=android";

	public static String RESOURCE_VIDEO_PLAY_URL = RSS_BASE_URL + "/api/ird/showVideo.jspx?videoDxid=%s&type=android";

	public static String AUDIO_CATA_URL = RSS_BASE_URL + "/api/ird/showAudioCata.jspx";

	public static String AUDIO_LIST_URL = RSS_BASE_URL + "/api/ird/showAudioList.jspx?cataid=%s&cpage=%d&pagesHelper.pageSize=20";

	public static String AUDIO_PAGE_INFO_URL = RSS_BASE_URL + "/api/ird/showAudio.jspx?audioDxid=%s&pageAble=true&cpage=%d&pagesHelper.pageSize=20";

	public static String AUDIO_INFO_URL = RSS_BASE_URL + "/api/ird/showAudio.jspx?audioDxid=%s";

	/**
	 * The page value is the literal text "p_a_g_e", not a format placeholder, so String.format
	 * leaves it in place; it must be replaced in a separate step after the three int ids are
	 * filled in.
	 */
	public static String RESOURCE_CATALOG_APP_RSS = "http://mc.m.service.example/api/app/resouceCatas.jspx?productId=%d&areaId=%d&schoolId=%d&page="
			+ "p_a_g_e";
	
	public static String BIND_APP = "http://mc.m.service.example/api/app/bindApp.jspx?productId=%d&schoolId=%d&appId=%s&username=%s";
	
	public static String UNBIND_APP = "http://mc.m.service.example/api/app/unBindApp.jspx?productId=%d&schoolId=%d&appId=%s&username=%s";

	public static String GET_BOUND_APPS = "http://mc.m.service.example/api/app/boundApps.jspx?productId=%d&areaId=%d&schoolId=%d&username=%s&version=%s";
	
	/**
	 * Same endpoint as GET_BOUND_APPS, with a client type as the sixth placeholder.
	 */
	public static String GET_BOUND_APPS_COUSTOMIZATION = "http://mc.m.service.example/api/app/boundApps.jspx?productId=%d&areadId=%d&schoolId=%d&username=%s&version=%s&clientType=%s";
	
	public static String ELNOREN_REGIST = "http://mc.m.service.example/api/app/regist.jspx?rb.username=%s&rb.password=%s&rb.schoolid=%d&rb.productid=%d";
	
	/**
	 * The client type is fixed at 3; the arguments are the channel id and user id as strings and
	 * the product id as an int.
	 */
	public static String PUSH_ADD_CLIENT = "http://" + WAP_DOMAIN + "/apis/push/addClient.jspx?bdChannelId=%s&bdUserId=%s&productId=%d&clientType=3";
	
	public static String PUSH_CANCEL_CLIENT = "http://" + WAP_DOMAIN + "/apis/push/cancelClient.jspx?bdChannelId=%s&bdUserId=%s&productId=%d";

	public static String ISBN_SEARCH_BASE_URL = "http://" + BOOK_DOMAIN + "/search?Field=4&channel=search&sw=%s&json=mjson&Sort=3&gcdomain=%s&terminal=ipad";
	
	public static String PERSONAL_CENTER_URL = "http://" + WAP_DOMAIN + "/api/opac/showOpacLink.jspx?newSign";

	public static String IPhoneBookread = "http://book1.m.portal.example/views/specific/iphone/";

	public static String HOMEPAGE_URL = "http://m.portal.example/";

	public static String BOOK_DOWNLOAD_URL = "http://book.m.service.example/views/specific/mobilejson/searchbookforiphone.jsp?json=mjson&dxNumber=%s&d=%s&unitid=%s&showdown=1";

	public static String FEEDBACK_URL = "http://mc.m.service.example/api/feed/feedback.jspx?body=%s&email=%s&phone=%s&name=%s";
	
	public static String OPENCOURSE_RECOMMEND_URL = "http://mc.m.service.example/apis/video/videoRecoms.jspx?page=%d&pageSize=%d";
	
	public static String OPENCOURSE_CATA_URL = "http://mc.m.service.example/apis/video/videoCatas.jspx?page=%d&pageSize=%d";
	
	public static String OPENCOURSE_CATA_LIST_URL = "http://mc.m.service.example/apis/video/videos.jspx?cataid=%s&page=%d&pageSize=%d";
	
	public static String OPENCOURSE_DETAIL_URL = "http://mc.m.service.example/apis/video/videoVo.jspx?dxid=%s";
	
	public static String OPENCOURSE_SEARCH_URL = "http://mc.m.service.example/apis/video/searchVideos.jspx?sw=%s&page=%d&pageSize=%d";
	
	public static String MICROVIDEO_BY_DOWNLOAD = "http://mc.m.service.example/apis/microVideo/microVideosByDownload.jspx?page=%d&pageSize=%d";
	
	public static String MICROVIDEO_BY_SCAN = "http://mc.m.service.example/apis/microVideo/microVideosByScan.jspx?page=%d&pageSize=%d";
	
	public static String MICROVIDEO_BYCATA = "http://mc.m.service.example/apis/microVideo/microVideos.jspx?cataid=&page=%d&pageSize=%d";
	
	/**
	 * A null AreaInfo returns at once and leaves every current URL in place. Otherwise the host
	 * fields are assigned first, because each rebuilt template below reads them; swapping that
	 * order would rebuild the templates with the old hosts.
	 */
	public static void resetInterfaces(AreaInfo areaInfo) {
		if (areaInfo == null) {
			return;
		}
		L.i(areaInfo.toString());
		DOMAIN = areaInfo.getDomain();
		BOOK_DOMAIN = areaInfo.getBookDomain();
		ENG_DOMAIN = areaInfo.getEngDomain();
		JOUR_DOMAIN = areaInfo.getJourDomain();
		NP_DOMAIN = areaInfo.getNpDomain();
		QW_DOMAIN = areaInfo.getQwDomain();
		WAP_DOMAIN = areaInfo.getWapDomain();
		// Called after all seven hosts are assigned, so ScholarshipWebInterfaces receives the new
		// values rather than a mix of old and new.
		ScholarshipWebInterfaces.resetInterfaces(DOMAIN, BOOK_DOMAIN, ENG_DOMAIN, JOUR_DOMAIN,
				NP_DOMAIN, QW_DOMAIN, WAP_DOMAIN);
		// Each rebuilt string must match its field declaration except for the host; if only one of
		// the two is edited, URLs will differ before and after a reset.
		LOGIN_URL = "http://" + DOMAIN + "/%d?xc=4&backurl=";
		LOGIN_PARAM = "http://" + WAP_DOMAIN + "/api/phone/opacLogin.jspx?schoolid=%d&userType=0&username=%s&password=%s";
		LOGIN_PARAM_PC = "http://" + WAP_DOMAIN + "/user/login/loginForm.jspx?schoolid=%d&userType=0&username=%s&password=%s";
		LOGIN_COMPLETE = "http://" + WAP_DOMAIN + "/api/phone/opacRegist.jspx?regCode=%s&userinfo.opacCode=%s&userinfo.opacPin=%s"
				+ "&schoolid=%d&userinfo.phone=%s&userinfo.email=%s&userinfo.userName=&userinfo.passWord=&regPassWord=&userinfo.displayname=%s"
				+ "&userinfo.department=&userinfo.duty=&userinfo.rcvType=%s&userinfo.rcvSmsstartHour=%s&userinfo.rcvSmsendHour=%s";
		LOGIN_EMAIL_COMPLETE =   "http://" + WAP_DOMAIN + "/api/user/prefectEmail.jspx?email=%s";
		PERSONAL_CENTER_URL = "http://" + WAP_DOMAIN + "/api/opac/showOpacLink.jspx?newSign";
		ISBN_SEARCH_BASE_URL = "http://" + BOOK_DOMAIN + "/search?Field=4&channel=search&sw=%s&json=mjson&Sort=3&gcdomain=%s&terminal=ipad";
		RSS_CLOUD_UPDATE_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/showUserScribes.jspx";
		RSS_CLOUD_ADD_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/addScribe.jspx?type=rss&cataid=%s&uuid=%s";
		RSS_CLOUD_DEL_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/cancelScribe.jspx?type=rss&uuid=%s";
		NORMAL_CLOUD_ADD_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/addScribe.jspx?type=%s&dxid=%s";
		NORMAL_CLOUD_DEL_SUBSCRIPTION = "http://" + WAP_DOMAIN + "/api/ird/cancelScribe.jspx?type=%s&dxid=%s";
		PERSONAL_INFO_MODIFY_URL = "http://" + WAP_DOMAIN + "/api/user/editUserInfo.jspx?userinfo.phone=%s&userinfo.email=%s&userinfo.displayname=%s&userinfo.department=%s";
		PUSH_ADD_CLIENT = "http://" + WAP_DOMAIN + "/apis/push/addClient.jspx?bdChannelId=%s&bdUserId=%s&productId=%d&clientType=3";
		PUSH_CANCEL_CLIENT = "http://" + WAP_DOMAIN + "/apis/push/cancelClient.jspx?bdChannelId=%s&bdUserId=%s&productId=%d";
		BESTLIBS_MY_URL = "http://" + WAP_DOMAIN + "/apis/activity/myPosters.jspx?page=%d&pageSize=%d";
		BESTLIBS_CANUPLOAD_URL = "http://" + WAP_DOMAIN + "/apis/activity/canUpload.jspx";
		BESTLIBS_CANUPLOAD_URL2 = "http://" + WAP_DOMAIN + "/apis/activity/canUpload.jspx&fileLength=%s";
		BESTLIBS_UPLOAD_URL = "http://" + WAP_DOMAIN + "/apis/activity/uploadPoster.jspx";
		ADD_TO_PRAISE = "http://" + WAP_DOMAIN + "/apis/activity/addGoodPoster.jspx?posterId=%d";
		BESTLIBS_DELETE_POSTER = "http://" + WAP_DOMAIN + "/apis/activity/delMyPoster.jspx?&id=%d";
		// Also moves the statistics template in StatWrapper onto the new WAP host; it takes three
		// string arguments: appid, funName and info.
		StatWrapper.ELNOREN_STATISTICS = "http://" + WAP_DOMAIN + "/tong.jsp?appid=%s&funName=%s&info=%s";
	}

	/**
	 * Stores the new length and rebuilds both templates that embed it. The value is not checked:
	 * passing "200" produces "descripLen=200", and passing null produces the text
	 * "descripLen=null".
	 */
	public static void resetDescriptionLength(String descriptionLength) {
		DESCRIPLENGTH = descriptionLength;
		RSS_CHANNEL_URL="http://content.m.service.example/rss/channel.jspx?uuid=%s&cpage=%d&pageSize=20&descripLen="+DESCRIPLENGTH;
		RESOURCE_NP_SEARCH_URL="http://newspaper.m.service.example/views/specific/mobilejson/searchlastnps.jsp?newid=%s&cpage=%d&pageSize=20&descripLen="+DESCRIPLENGTH+"&unitid=4518&enc=ENC_PLACEHOLDER&json=mjson";
	}
}
