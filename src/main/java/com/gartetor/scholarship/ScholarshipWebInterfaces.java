/*
 * Holds the request addresses the app uses to reach its book, journal, newspaper, full-text, video
 * and portal services, as public static strings. Most are built at class load by joining a host
 * field with a path and a query. Many are String.format templates whose %s and %d slots the caller
 * fills in order, and several end in an open parameter such as Pages= so a page number can be
 * appended. Because each join runs once, changing a host field later does not alter any template
 * already built. resetInterfaces instead assigns all seven host fields and then rebuilds the
 * templates that read them. Fields holding a literal host, such as the hot-list, video, protocol,
 * download and feedback addresses, keep their values across a reset.
 */
package com.gartetor.scholarship;

/**
 * Has only static members, so the whole app shares one set of addresses, and a reset is seen by
 * every later read of these fields.
 */
public class ScholarshipWebInterfaces {

    /** 图书分类编号 */
    public static final int BOOK_CLASSIFY_ID = 1;
    /** 期刊分类编号 */
    public static final int JOURNAL_CLASSIFY_ID = 12;
    /** 报纸分类编号 */
    public static final int NEWSPAPER_CLASSIFY_ID = 24;

    /** 热门图书接口 */
    public static final String URL_HOT_BOOK = "http://m.catalog.example/apis/ird/reco.jspx?channel=book&start=&end=";

    /** 域名 */
    public static String DOMAIN = "m.catalog.example";

    /**
     * Read at class load by the book search, category, thesis, ISBN and collection templates, and
     * by the deprecated journal sort template. Those templates follow a later change only when
     * resetInterfaces rebuilds them.
     */
    public static String BOOK_DOMAIN = "book.m.catalog.example";

    /**
     * Read by the foreign-detail, journal-category, foreign-journal and foreign-search templates,
     * including both choren variants of the category listing.
     */
    public static String ENG_DOMAIN = "eng.m.catalog.example";

    /**
     * Read by the journal detail, category, info, year, issue and Chinese journal search
     * templates.
     */
    public static String JOUR_DOMAIN = "jour.m.catalog.example";

    /**
     * Read by every newspaper template except the hot-list one, which uses a fixed portal host.
     */
    public static String NP_DOMAIN = "newspaper.m.catalog.example";

    /**
     * Read by URL_SEARCH_CHAPTER and by no other template.
     */
    public static String QW_DOMAIN = "qw.m.catalog.example";

    /**
     * Must be declared above SEARCH_HISTORY_URL, because static initializers run in textual order
     * and a forward reference by simple name would not compile.
     */
    public static String WAP_DOMAIN = "mc.m.catalog.example";

    /** 最新新闻的url */
    public static String NEWS_SEARCH_URL = "http://dx.newsfeed.example:8181/news/majax.jhtml?sw=%s&p.pageSize=10&p.pageNum=";

    /** 关联的网页搜索 */
    public static String WEBPAGE_SEARCH_URL = "http://dx.newsfeed.example:8181/webpage/majax.jhtml?sw=%s&p.pageSize=10&p.pageNum=";

    /** 客户端下载地址 */
    public static String SUPERLIB_DOWNLOAD_URL = "http://static.apk.hiapk.com/html/2012/11/1006655.html";

    /** 保存历史记录的地址，用于记录搜索 */
    public static String SEARCH_HISTORY_URL = "http://" + WAP_DOMAIN + "/api/hisfav/search/addSearch.jspx?"
            + "searchDomain=%s&classifyId=%d&userName=&formula=%%28%%E6%%89%%80%%E6%%9C%%89%%E5%%AD%%97%%E6%%AE%%B5%%3D%s%%29"
            + "&sw=%s&ec=gbk&searchNum=";

    /**
     * Copies the string value of BOOK_DOMAIN at class load, so it does not track later assignments
     * to BOOK_DOMAIN. resetInterfaces re-copies it.
     */
    public static String BOOK_URL_DOMAIN = BOOK_DOMAIN;

    /**
     * Copied from JOUR_DOMAIN at class load and re-copied only by resetInterfaces.
     */
    public static String JOURNAL_URL_DOMAIN = JOUR_DOMAIN;

    /**
     * Copied from NP_DOMAIN at class load and re-copied only by resetInterfaces.
     */
    public static String NEWSPAPER_URL_DOMAIN = NP_DOMAIN;

    /** 图书搜索*/
    public static String BOOK_SEARCH_REQUEST_URL_SORT = "http://"
            + BOOK_DOMAIN
            + "/jsonsearch.jsp?sw=%s&channel=search&searchtype=1&Sort=3&Pages=";

    /**
     * Starts with an ampersand, so it only forms a valid query when appended after a template that
     * already has one, such as BOOK_SEARCH_REQUEST_URL_SORT plus a page number.
     */
    public static String PER_PAGE_SIZE = "&jpagesize=24";

    /** 图书分类列表接口 */
    public static String URL_BOOK_CATE = "http://" + BOOK_DOMAIN
            + "/views/specific/mobilejson/bookclassifybyjson.jsp";

    /** 某一图书分类的详细列表 */
    public static String URL_BOOK_CATE_DETAIL = "http://" + BOOK_DOMAIN
            + "/search?channel=search&json=mjson&fenleiID=%s&Pages=%d";

    /** 期刊搜索 */
    @Deprecated
    public static String JOURNAL_SEARCH_REQUEST_URL_SORT_BY_TIME =
        "http://" + BOOK_DOMAIN + "/jsonsearch.jsp?sw=%s&channel=searchJour&Sort=1&Pages=";

    /** 期刊热销列表接口(json) */
    public static String URL_HOT_JOURNAL = "http://m.portal.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=jour";

    /** 期刊详情页接口 */
    public static String JOURNAL_INFO_REQUEST_URL = "http://" + JOUR_DOMAIN
            + "/views/specific/mobilejson/searJourInfobydxid.jsp?dxNumber=%s";

    /** 外文期刊的详情页接口 */
    public static String JOURNAL_DETAIL_FOREIGN = "http://" + ENG_DOMAIN
            + "/views/specific/mobilejson/searchFJourDetailInfo.jsp?dxNumber=%s&d=%s";
    
    /** 中文期刊分类接口 */
    public static String URL_JOURNAL_CATE = "http://" + JOUR_DOMAIN
            + "/views/specific/mobilejson/jourclassifybyjson.jsp";

    /** 某期刊分类下的期刊接口 */
    public static String URL_JOURNAL_CATE_DETAIL = "http://" + ENG_DOMAIN
            + "/magguide?go=magsearch&isort=0&f=%s&json=mjson&pages=%d&choren=0";
    
    /** 某外文期刊分类下的期刊接口 */
    public static String URL_JOURNAL_CATE_DETAIL_FOREIGN = "http://" + ENG_DOMAIN
            + "/magguide?go=magsearch&isort=0&f=%s&json=mjson&pages=%d&choren=1";

    /** 期刊信息接口 */
    public static String URL_JOURNAL_INFO = "http://" + JOUR_DOMAIN
            + "/views/specific/mobilejson/searchJourInfobyjson.jsp?showinfo=true&magid=%s&Pages=%d&unitid=%d";

    /** 外文期刊信息接口 */
    public static String URL_JOURNAL_INFO_FOREIGN = "http://" + ENG_DOMAIN
            + "/views/specific/mobilejson/searchLatestFJourByJourid.jsp?magid=%s&Pages=%d";

    /** 期刊的年 */
    public static String URL_JOURNAL_YEAR = "http://" + JOUR_DOMAIN
            + "/views/specific/mobilejson/searchJourInfobyjson.jsp?magid=%s";

    /** 外文期刊的年 */
    public static String URL_JOURNAL_YEAR_FOREIGN = "http://" + ENG_DOMAIN
            + "/views/specific/mobilejson/searchFMagYearByJson.jsp?magid=%s";

    /** 期刊某年的期号 */
    public static String URL_JOURNAL_QIHAO = "http://" + JOUR_DOMAIN
            + "/views/specific/mobilejson/searchJourInfobyjson.jsp?magid=%s&year=%s";

    /** 外文期刊的期号 */
    public static String URL_JOURNAL_QIHAO_FOREIGN = "http://" + ENG_DOMAIN
            + "/views/specific/mobilejson/searchFMagYearByJson.jsp?magid=%s&year=%s";

    /** 期刊每年的每期详细信息 */
    public static String URL_JOURNAL_YEAR_QI_INFOR = "http://" + JOUR_DOMAIN
            + "/searchJour?channel=searchJour&json=mjson&jourid=%s&year=%s&qihao=%s&Pages=";

    /** 外文期刊的每年的每期详细信息 */
    public static String URL_JOURNAL_FOREIGN_YEAR_QI_INFOR = "http://" + ENG_DOMAIN
            + "/searchFJour?channel=searchFJour&json=mjson&jourid=%s&sectyear=%s&qihao=%s&Pages=";

    /** 章节搜索的接口 */
    public static String URL_SEARCH_CHAPTER = "http://" + QW_DOMAIN + "/json?channel=goqw.jsp&sw=%s&xc=json&Page=";

    /**
     * Same role as PER_PAGE_SIZE for chapter search: append it after the page number that follows
     * Page= in URL_SEARCH_CHAPTER.
     */
    public static String CHAPTER_PER_PAGE_SIZE = "&ps=50";

    /** 视频搜索接口 */
    public static String URL_SEARCH_VIDEO = "http://www.media.example/ipad/getdata.aspx?action=searchtopic&kw=%s";

    /** 视频分类接口 */
    public static String URL_VIDEO_CATE = "http://www.media.example/ipad/getdata.aspx?action=cate&u=&type=1";

    /** 视频某个分类下的列表视频 */
    public static String URL_VIDEO_CATE_DETAIL = "http://www.media.example/ipad/getdata.aspx?action=searchtopic&cate=%s&count=10";

    /** 热销视频接口 */
    public static String URL_HOST_VIDEO = "http://www.media.example/ipad/getdata.aspx?action=hot&page=1&count=%d&u=&type=2";

    // 报纸部分接口

    /** 报纸搜索接口 */
    public static String URL_SEARCH_NEWSPAPER = "http://" + NP_DOMAIN
            + "/searchNP?sw=%s&allsw=%s&Field=%d&isort=%d&channel=searchNP&json=mjson&ecode=gbk&bCon=%s&Pages=";

    /** 报纸热销列表接口 */
    public static String URL_HOT_NEWSPAPER = "http://m.portal.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=np";

    /** 报纸分类接口 */
    public static String URL_NEWSPAPER_CATE = "http://" + NP_DOMAIN
            + "/views/specific/mobilejson/searchNPInfobyjson.jsp?tag=npclassify&page=%d&jpagesize=20";

    /**
     * Takes a String npid and then an int page. Passing the page as a String makes String.format
     * throw IllegalFormatConversionException.
     */
    public static String URL_NEWSPAPER_INFO = "http://" + NP_DOMAIN
            + "/views/specific/mobilejson/searchNPInfobyjson.jsp?showinfo=true&npid=%s&page=%d";

    /** 获得报纸某年某月的详细列表*/
    public static String NP_DATE_BASE_URL = "http://" + NP_DOMAIN
            + "/views/specific/mobilejson/searchNpDatebyjson.jsp?npid=%s";

    /** 报纸每日的列表信息 */
    public static String NP_DATA_LIST_URL = "http://" + NP_DOMAIN
            + "/searchNP?channel=searchNP&json=mjson&np_id=%s&date=%d.%02d.%02d&Pages=";

    // 论文
    /** 论文搜索接口 */
    public static String URL_SEARCH_THESIS = "http://" + BOOK_DOMAIN + "/jsonsearch.jsp?sw=%s&channel=searchThesis&Pages=";

    /** 阅览室首页Library接口**/
    public static String PROTOCOL_LOCAL_BOOK_URL = "http://m.portal.example/mobilelibraryactions?action=local_book_shelf";

    /**
     * A relative path with no scheme or host, so it is not a complete URL on its own.
     */
    public static String PROTOCOL_LOG_OUT_URL = "logout.jspx?backurl=/component/blank.jsp";

    /**
     * These portal action addresses use a fixed host and differ only in the action value.
     * resetInterfaces rebuilds none of them.
     */
    public static String PROTOCOL_BROWSE_HISTORY_URL = "http://m.portal.example/mobilelibraryactions?action=browse_history";

    public static String PROTOCOL_SEARCH_HISTORY_URL = "http://m.portal.example/mobilelibraryactions?action=search_history";

    public static String PROTOCOL_READ_URL = "http://m.portal.example/mobilelibraryactions?action=read";

    public static String PROTOCOL_READ_ABSTRACT_URL = "http://m.portal.example/mobilelibraryactions?action=read_abstract&param";  
    
    /**
     * Ends in url= with no value, so the target address is appended directly after it.
     */
    public static String PROTOCOL_READ_ABSTRACT_EPUB_URL = "http://m.portal.example/mobilelibraryactions?action=read_abstract&url=";  

    public static String PROTOCOL_DOWNLOAD_URL = "http://m.portal.example/mobilelibraryactions?action=download";

    public static String PROTOCOL_PIC_READ_FLAG = "shownv=false";

    /**
     * Ends in readurl=, so the address to read is appended as its value.
     */
    public static String PROTOCOL_BOOK_READ_URL = "http://m.portal.example/mobilelibraryactions?action=read&readurl=";
    
    public static String PROTOCOL_DOCUMENT_TRANSMIT_URL = "http://m.portal.example/mobilelibraryactions?action=document_transmit";
    
    /**
     * Ends in downurl=, so the address to download is appended as its value.
     */
    public static String PROTOCOL_BOOK_DOWNLOAD_URL = "http://m.portal.example/mobilelibraryactions?action=download&downurl=";
    
    /** 中文图书的详情页接口 */
    public static String BOOK_DETAIL_URL = "http://" + BOOK_DOMAIN
            + "/views/specific/mobilejson/searchbookforiphone.jsp?";

    /** 外文图书的详情页接口 */
    public static String BOOK_DETAIL_URL_FOREIGN = "http://" + ENG_DOMAIN
            + "/views/specific/mobilejson/getFirstUrlInfo.jsp?dxNumber=%s&d=%s&channel=book";

    /** 图书传递docno */
    public static String BOOK_DOCUMENT_TRANSMIT_REQUEST_URL = "http://www.docdelivery.example/booksubmit.do?";

    /** 期刊传递docno */
    public static String JOURNAL_DOCUMENT_TRANSMIT_REQUEST_URL = "http://www.docdelivery.example/magsubmit.do?";

    /** 书评的接口 */
    public static String BOOK_REVIEW_URL = "http://" + WAP_DOMAIN
            + "/api/note/comment/addCommentAPI.jspx?dxid=%s&title=%s&detail=%s";

    /** 收藏同意馆藏的接口**/
    public static String BOOK_COLLECTED_URL = "http://" + BOOK_DOMAIN
            + "/views/specific/mobilejson/searchothergc.jsp?";

    /**
     * A suffix taking two %s values and one int. For example, String.format(pagesParam, "1", "20",
     * 0) gives &stpage=1&etpage=20&fbf.mulutag=0, ready to append to an existing query.
     */
    public static String pagesParam = "&stpage=%s&etpage=%s&fbf.mulutag=%d";

    /**
     * Takes two String slots in order: the search word for sw, then the value for gcdomain.
     */
    public static String ISBN_SEARCH_BASE_URL = "http://" + BOOK_DOMAIN
            + "/search?Field=4&channel=search&sw=%s&json=mjson&Sort=3&gcdomain=%s&terminal=ipad";

    /** 个人中心的接口 */
    public static String PERSONAL_CENTER_URL = "http://" + WAP_DOMAIN + "/api/opac/showOpacLink.jspx?newSign";

    /**
     * Has no placeholders, so every search parameter must be appended by the caller.
     */
    public static String URL_SEARCH_BOOK_CHINESE = "http://" + BOOK_DOMAIN + "/search?channel=search&json=mjson&searchtype=1";

    public static String URL_SEARCH_BOOK_FOREIGN = "http://" + ENG_DOMAIN + "/searchFBook?channel=searchFBook&json=mjson";

    /**
     * Takes one int for unitid. Other search parameters are appended after it.
     */
    public static String URL_SEARCH_JOURNAL_CHINESE = "http://" + JOUR_DOMAIN + "/searchJour?channel=searchJour&json=mjson&searchtype=0&unitid=%d";

    public static String URL_SEARCH_JOURNAL_FOREIGN = "http://" + ENG_DOMAIN + "/searchFJour?channel=searchFJour&json=mjson";

    /** 图书下载接口 */
    public static String BOOK_DOWNLOAD_URL = "http://book.m.catalog.example/views/specific/mobilejson/searchbookforiphone.jsp?json=mjson&dxNumber=%s&unitid=%s&enc=%s&showdown=1";

    /** 意见反馈接口 */
    public static String FEEDBACK_URL = "http://mc.m.catalog.example/api/feed/feedback.jspx?body=%s&email=%s&phone=%s&name=%s";

    /** 按新的域名重建依赖域名的接口地址 */
    public static void resetInterfaces(String domain, String bookDomain, String engDomain, String jourDomain,
            String npDomain, String qwDomain, String wapDomain) {

        DOMAIN = domain;
        BOOK_DOMAIN = bookDomain;
        ENG_DOMAIN = engDomain;
        JOUR_DOMAIN = jourDomain;
        NP_DOMAIN = npDomain;
        QW_DOMAIN = qwDomain;
        WAP_DOMAIN = wapDomain;

        // Each %% pair becomes a single percent sign only when the template goes through
        // String.format, so the fixed percent-encoded text around the third slot survives
        // formatting. The four slots take searchDomain, an int classifyId, the formula value and
        // sw, in that order.
        SEARCH_HISTORY_URL = "http://" + WAP_DOMAIN + "/api/hisfav/search/addSearch.jspx?"
                + "searchDomain=%s&classifyId=%d&userName=&formula=%%28%%E6%%89%%80%%E6%%9C%%89%%E5%%AD%%97%%E6%%AE%%B5%%3D%s%%29"
                + "&sw=%s&ec=gbk&searchNum=";

        // Strings are immutable, so a caller that stored the old value keeps it. Only reads made
        // after this line see the new host.
        BOOK_URL_DOMAIN = BOOK_DOMAIN;
        JOURNAL_URL_DOMAIN = JOUR_DOMAIN;
        NEWSPAPER_URL_DOMAIN = NP_DOMAIN;

        // Each rebuild repeats its class-load expression so that only the host changes. Editing
        // one copy without the other makes a template differ before and after a reset.
        BOOK_SEARCH_REQUEST_URL_SORT =  "http://"
                + BOOK_DOMAIN
                + "/jsonsearch.jsp?sw=%s&channel=search&searchtype=1&Sort=3&Pages=";
        BOOK_DETAIL_URL = "http://" + BOOK_DOMAIN
                + "/views/specific/mobilejson/searchbookforiphone.jsp?";
        BOOK_DETAIL_URL_FOREIGN = "http://" + ENG_DOMAIN
                + "/views/specific/mobilejson/getFirstUrlInfo.jsp?dxNumber=%s&d=%s&channel=book";
        URL_BOOK_CATE = "http://" + BOOK_DOMAIN
                + "/views/specific/mobilejson/bookclassifybyjson.jsp";
        URL_BOOK_CATE_DETAIL = "http://" + BOOK_DOMAIN
                + "/search?channel=search&json=mjson&fenleiID=%s&Pages=%d";

        // Still rebuilt on BOOK_DOMAIN even though the field is marked deprecated, so existing
        // callers keep working.
        JOURNAL_SEARCH_REQUEST_URL_SORT_BY_TIME = "http://"
                + BOOK_DOMAIN
                + "/jsonsearch.jsp?sw=%s&channel=searchJour&Sort=1&Pages=";

        // Reassigned to the same literal with no host field in it, so a reset leaves its value
        // unchanged.
        URL_HOT_JOURNAL = "http://m.portal.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=jour";

        JOURNAL_INFO_REQUEST_URL = "http://" + JOUR_DOMAIN
                + "/views/specific/mobilejson/searJourInfobydxid.jsp?dxNumber=%s";
        JOURNAL_DETAIL_FOREIGN = "http://" + ENG_DOMAIN
                + "/views/specific/mobilejson/searchFJourDetailInfo.jsp?dxNumber=%s&d=%s";
        URL_JOURNAL_CATE = "http://" + JOUR_DOMAIN
                + "/views/specific/mobilejson/jourclassifybyjson.jsp";
        // Built on ENG_DOMAIN like the foreign variant below. The two differ only in choren, 0
        // here and 1 there.
        URL_JOURNAL_CATE_DETAIL = "http://" + ENG_DOMAIN
                + "/magguide?go=magsearch&isort=0&f=%s&json=mjson&pages=%d&choren=0";

        URL_JOURNAL_CATE_DETAIL_FOREIGN = "http://" + ENG_DOMAIN
                + "/magguide?go=magsearch&isort=0&f=%s&json=mjson&pages=%d&choren=1";
        
        // Takes a String magid, then two ints for Pages and unitid. Argument order must match the
        // slot order.
        URL_JOURNAL_INFO = "http://" + JOUR_DOMAIN
                + "/views/specific/mobilejson/searchJourInfobyjson.jsp?showinfo=true&magid=%s&Pages=%d&unitid=%d";
        URL_JOURNAL_INFO_FOREIGN = "http://" + ENG_DOMAIN
                + "/views/specific/mobilejson/searchLatestFJourByJourid.jsp?magid=%s&Pages=%d";

        URL_JOURNAL_YEAR = "http://" + JOUR_DOMAIN
                + "/views/specific/mobilejson/searchJourInfobyjson.jsp?magid=%s";
        
        // Repeats the assignment above with identical text, so URL_JOURNAL_YEAR ends with that
        // single value.
        URL_JOURNAL_YEAR =  "http://" + JOUR_DOMAIN
                + "/views/specific/mobilejson/searchJourInfobyjson.jsp?magid=%s";
        
        URL_JOURNAL_YEAR_FOREIGN = "http://" + ENG_DOMAIN
                + "/views/specific/mobilejson/searchFMagYearByJson.jsp?magid=%s";
        
        URL_JOURNAL_QIHAO = "http://" + JOUR_DOMAIN
                + "/views/specific/mobilejson/searchJourInfobyjson.jsp?magid=%s&year=%s";

        URL_JOURNAL_QIHAO_FOREIGN = "http://" + ENG_DOMAIN
                + "/views/specific/mobilejson/searchFMagYearByJson.jsp?magid=%s&year=%s";
        
        URL_JOURNAL_YEAR_QI_INFOR = "http://" + JOUR_DOMAIN
                + "/searchJour?channel=searchJour&json=mjson&jourid=%s&year=%s&qihao=%s&Pages=";

        
        URL_JOURNAL_FOREIGN_YEAR_QI_INFOR = "http://" + ENG_DOMAIN
                + "/searchFJour?channel=searchFJour&json=mjson&jourid=%s&sectyear=%s&qihao=%s&Pages=";
        

        // Takes five values in slot order: String sw, String allsw, int Field, int isort, String
        // bCon. The page number is appended after Pages=.
        URL_SEARCH_NEWSPAPER = "http://" + NP_DOMAIN
                + "/searchNP?sw=%s&allsw=%s&Field=%d&isort=%d&channel=searchNP&json=mjson&ecode=gbk&bCon=%s&Pages=";

        // Like URL_HOT_JOURNAL, it contains no host field, so a reset leaves it as it was.
        URL_HOT_NEWSPAPER = "http://m.portal.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=np";
        
        URL_NEWSPAPER_CATE = "http://" + NP_DOMAIN
                + "/views/specific/mobilejson/searchNPInfobyjson.jsp?tag=npclassify&page=%d&jpagesize=20";
        
        URL_NEWSPAPER_INFO = "http://" + NP_DOMAIN
                + "/views/specific/mobilejson/searchNPInfobyjson.jsp?showinfo=true&npid=%s&page=%d";
        
        
        NP_DATE_BASE_URL = "http://" + NP_DOMAIN
                + "/views/specific/mobilejson/searchNpDatebyjson.jsp?npid=%s";
        
        // The date slots pad month and day to two digits, so arguments 5 and 9 for month and day
        // become 05 and 09 after the year, joined by dots.
        NP_DATA_LIST_URL = "http://" + NP_DOMAIN
                + "/searchNP?channel=searchNP&json=mjson&np_id=%s&date=%d.%02d.%02d&Pages=";

        // The page number follows Page=, and CHAPTER_PER_PAGE_SIZE can then be appended.
        URL_SEARCH_CHAPTER = "http://" + QW_DOMAIN + "/json?channel=goqw.jsp&sw=%s&xc=json&Page=";

        URL_SEARCH_THESIS = "http://" + BOOK_DOMAIN
                + "/jsonsearch.jsp?sw=%s&channel=searchThesis&Pages=";

        // String.format inserts dxid, title and detail exactly as given and does no URL encoding,
        // so any encoding must happen before formatting.
        BOOK_REVIEW_URL = "http://" + WAP_DOMAIN
                + "/api/note/comment/addCommentAPI.jspx?dxid=%s&title=%s&detail=%s";

        BOOK_COLLECTED_URL = "http://" + BOOK_DOMAIN
                + "/views/specific/mobilejson/searchothergc.jsp?";

        PERSONAL_CENTER_URL = "http://" + WAP_DOMAIN
                + "/api/opac/showOpacLink.jspx?newSign";

        // Same two String slots as at class load: sw, then gcdomain.
        ISBN_SEARCH_BASE_URL = "http://" + BOOK_DOMAIN
                + "/search?Field=4&channel=search&sw=%s&json=mjson&Sort=3&gcdomain=%s&terminal=ipad";

        URL_SEARCH_BOOK_CHINESE = "http://" + BOOK_DOMAIN + "/search?channel=search&json=mjson&searchtype=1";

        URL_SEARCH_BOOK_FOREIGN = "http://" + ENG_DOMAIN + "/searchFBook?channel=searchFBook&json=mjson";

        URL_SEARCH_JOURNAL_CHINESE = "http://" + JOUR_DOMAIN + "/searchJour?channel=searchJour&json=mjson&searchtype=0&unitid=%d";

        // Last template rebuilt. BOOK_DOWNLOAD_URL and FEEDBACK_URL are not reassigned here and
        // keep their literal hosts after a reset.
        URL_SEARCH_JOURNAL_FOREIGN = "http://" + ENG_DOMAIN + "/searchFJour?channel=searchFJour&json=mjson";
    }
}
