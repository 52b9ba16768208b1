package com.elnoren.widget;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.core.util.DisplayUtil;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.bookCert;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.PdgNameUtil;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.UsersDbHelper;
import com.elnoren.util.Util;
import com.elnoren.util.pdzParser;
import com.elnoren.widget.readerex.ScreenParam;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import roboguice.activity.RoboActivity;

public class ReaderEx4Phone<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnTouchListener, ReaderViewActionListener, ScreenProvider {
    public static int screenHeight;
    public static int screenWidth;
    @Inject
    private IBookDao bookDao;
    private int bookFromType;
    private BookmarkMgrEx bookmarkMgr;
    private ScreenParam.EpubMarginParam epubMarginParam;
    private EpubParser epubParser;
    @Inject
    @Named("homeFolder")
    private File homeFolder;
    private File infoRuleFile;
    private String mBookPath;
    private String mFontFilePath;
    private String mFontFilePathEng;
    private String mFontName;
    private String mFontNameEng;
    private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
    private ImageButton mNoteActvBtn;
    private NoteContainer mNoteContainer;
    private NotePopViewContainer mNotePopViewContainer;
    private NoteView mNoteView;
    private NoteDrawView mNoteViewEp;
    private PdfNoteView mPdfNoteView;
    private ScreenParam mScreenParam;
    private int mTotalPage;
    private Map<String, Object> mapDefaultBookmark;
    private String openBookNoteMd5;
    private HashMap<Integer, Integer> pageInfo;
    private PdgParserEx parser;
    private pdzParser pdfparser;
    private PdgInfo pdgInfo;
    private TextView readPageTip;
    private SeekBar seekBarEp;
    private String ssId;
    private int startPage;
    private TextView textBookName;
    private ReaderViewEx mReaderViewEx;
    private CurlView mCurlView;
    private GridInputProcessorCurl mInputProcessorCurl;
    private BitmapProvider mBitmapProvider;
    private BitmapManager bmManager;
    private int mReadType;
    private int mBookType;
    private PathResponse resData;
    public bookCert certData;
    private int mState;
    private int mFontSize;
    private boolean fromOut;
    private String extraUserName;
    private String extraCloudSvr;//标记为其他用户笔记、书签等同步所需要的服务地址
    private boolean extraRead;//标记为其他用户进行阅读
    private int mReadMode;
    private int mExtraPageType;
    private int mExtraPageNo;
    private boolean showTwoPages;
    private final BookLoadStateHandler bookLoadStateHandler;

    class PdgFilter implements FilenameFilter {
        public boolean isPdg(final String name) {
            // Lower-casing first makes the match case-insensitive, so "P001.PDG" is accepted too.
            return name.toLowerCase().endsWith(".pdg");
        }

        @Override
        public boolean accept(final File dir, final String name) {
            return isPdg(name);
        }

    }

    private void getPdgInfo(String filePath) {
        File fileObj = new File(filePath);
        // listFiles needs filePath to name an existing directory, because the loop below reads
        // lists.length directly.
        File[] lists = fileObj.listFiles(new PdgFilter());
        HashMap<Integer, Integer> minPageNo = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> maxPageNo = new HashMap<Integer, Integer>();
        for (int i = 0; i <= 9; i++) {
            minPageNo.put(i, 0);
            maxPageNo.put(i, 0);
        }

        for (int i = 0; i < lists.length; ++i) {
            File fileItem = lists[i];
            String filename = fileItem.getName();
            // mBookType is overwritten for every file, so after the loop it reflects the last file
            // examined. Hitting type 51 stops the scan at once, leaving page counts partial; type
            // 51 books take their layout from InfoRule.dat instead.
            mBookType = PdgNameUtil.getBookType(filename);
            if (mBookType == 51) {
                break;
            }
            int pageType = PdgNameUtil.getPdgFileType(filename);
            int pageNo = PdgNameUtil.getPdgFileNo(filename);

            if (pageType > 0 && pageType <= 9) {
                // Unboxing requires pdgInfo.pageInfo to already hold a count for every page type
                // from 1 to 9 before the scan starts.
                int pages = pdgInfo.pageInfo.get(pageType);
                pdgInfo.pageInfo.put(pageType, pages + 1);
                // Zero stands for "no page seen yet" for this type, so the first real page number
                // always replaces it. A page numbered 0 would therefore never be recorded as the
                // minimum.
                int min = minPageNo.get(pageType);
                if (min > pageNo) {
                    minPageNo.put(pageType, pageNo);
                } else {
                    if (min == 0) {
                        minPageNo.put(pageType, pageNo);
                    }
                }

                int max = maxPageNo.get(pageType);
                if (max < pageNo) {
                    maxPageNo.put(pageType, pageNo);
                }
            }
        }
        // For type 50 the book's page range is the range of type-6 files. For example, files
        // numbered 3..120 give startPage 3 and endPage 120. With no type-6 files both stay 0.
        if (mBookType == 50) {

            pdgInfo.startPage = minPageNo.get(6);
            pdgInfo.endPage = maxPageNo.get(6);
        } else if (mBookType == 51) {

            String tmpFileName = "InfoRule.dat";
            infoRuleFile = new File(filePath, tmpFileName);

        }

    }

    /**
     * Works out mBookType from the intent alone. A view intent uses the file extension; otherwise
     * the book type is read from the library.
     */
    private void initmBookType() {
        Intent intent = getIntent();
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            mReadType = 0;
            String bookpath = Uri.decode(intent.getDataString()).replaceAll("file://", "");
            if (bookpath.endsWith(".epub")) {
                mBookType = 101;
            } else if (bookpath.endsWith(".txt")) {
                mBookType = 102;
            }
        } else {
            Bundle mBundle = getIntent().getExtras();
            if (mBundle.getInt("fromType", 0) == 2) {
                int bookId = mBundle.getInt("ssid");
                ssId = String.format("%d", bookId);
                Book mBook = bookDao.get(bookId, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                if (mBook == null) {
                    ssId = null;
                    finish();
                } else if (mBook.bookType != 1 && mBook.bookType != 4) {
                    if (mBook.bookType == 4) {
                        mBookType = 102;
                    }
                } else {
                    mBookType = 101;
                }
            } else {
                int bookId = mBundle.getInt("ssid");
                ssId = String.format("%d", bookId);
                Book mBook = bookDao.get(bookId, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                if (mBook == null) {
                    ssId = null;
                    finish();
                } else if (mBook.bookType != 1 && mBook.bookType != 4) {
                    if (mBook.bookType == 4) {
                        mBookType = 102;
                    }
                } else {
                    mBookType = 101;
                }
            }
        }
    }

    private void getBookInfo() {

        this.openBookNoteMd5 = "";
        Intent intent = getIntent();
        final String action = intent.getAction();
        extraUserName = intent.getStringExtra("extra_user_name");
        // Reading as another user closes the current user's database before UsersUtil is switched.
        // Later lookups then go through the extra user's data.
        if (null != extraUserName && 0 < extraUserName.length()) {
            extraRead = true;
            UsersDbHelper.close();//关闭当前用户数据库
        }
        mExtraPageType = intent.getIntExtra("page_type", 0);
        mExtraPageNo = intent.getIntExtra("page_no", 0);

        UsersUtil.setExtraRead(extraRead);
        UsersUtil.setExtraUserName(extraUserName);
        extraCloudSvr = intent.getStringExtra("extra_cloud_svr");
        // The note container needs the home folder path before any opener below runs.
        mNoteContainer.mHomeFolderPath = homeFolder.getAbsolutePath();

        if (Intent.ACTION_VIEW.equals(action)) {
            mReadType = 0;
            String bookpath = Uri.decode(intent.getDataString());
            bookpath = bookpath.replaceAll("file://", "");
            mBookPath = bookpath;
            mNoteContainer.mBookPath = bookpath;

            if (bookpath.endsWith(".pdf")) {
                openPdf(bookpath, null);

            } else if (bookpath.endsWith(".epub")) {
                mBookType = 101;
                openEpub(bookpath);
            } else if (bookpath.endsWith(".txt")) {
                mBookType = 102;
                openEpub(bookpath);
            } else {

                if (intent.getBooleanExtra("fromJCXT", false)) {
                    fromOut = true;
                    Bundle bundle = intent.getExtras();
                    int bookId = bundle.getInt("ssid");
                    ssId = String.valueOf(bookId);
                }
                openPdz(bookpath);
            }
            getPageInfo();

        } else {
            if (intent.getBooleanExtra("fromJCXT", false)) {
                fromOut = true;
            }

            Bundle mBundle = getIntent().getExtras();

            mReadType = 0;
            bookFromType = mBundle.getInt("fromType", 0);
            if (bookFromType == 2) {
                String path = mBundle.getString("extInfo");
                mReadType = 0;
                int bookId = mBundle.getInt("ssid");
                ssId = String.format("%d", bookId);
                mNoteContainer.mSsid = ssId;
                Book mBook = bookDao.get(bookId, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                // finish() alone does not stop this method. The return keeps the code from
                // carrying on with a missing book.
                if (mBook == null) {
                    ssId = null;
                    finish();
                    return;
                }
                if (mBook.bookType == 0) {
                    openPdz(path);// 打开图片文件
                } else if (mBook.bookType == 2) {
                    openPdf(path, mBook.getTitle());// 打开PDF文件

                } else if (mBook.bookType == 3) {
                    if (textBookName != null) {
                        textBookName.setText(mBook.getTitle());
                        bmManager.setBookName(mBook.getTitle());
                    }
                    openPdg(path);
                } else if (mBook.bookType == 1 || mBook.bookType == 4) {
                    readEpubBook(mBook, path);
                } else if (mBook.bookType == 5) {
                    mBook.setBookPath(path);
                    getPdzxInfo(mBook);
                }
            } else if (bookFromType == 1) {
                onlineReadBook();
            }
            // 如果是从上传图片页跳转过来,直接显示网络资源图片
            else if (bookFromType == 3) {
                fromPic(mBundle);
            } else {
                mReadType = 0;
                int bookId = mBundle.getInt("ssid");
                String bookID = String.format("%d", bookId);
                ssId = bookID;
                mNoteContainer.mSsid = ssId;
                Book mBook = bookDao.get(bookId, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                if (mBook == null) {
                    ssId = null;
                    finish();
                    return;
                }
                final File file = Util.getBookFile(mBook);
                if (mBook.bookType == 0) {
                    String filepath = file.getAbsolutePath();
                    openPdz(filepath);
                } else if (mBook.bookType == 2) {
                    String filepath = file.getAbsolutePath();
                    openPdf(filepath, mBook.getTitle());
                } else if (mBook.bookType == 3) {
                    String filepath = file.getAbsolutePath();

                    if (textBookName != null) {
                        textBookName.setText(mBook.getTitle());
                        bmManager.setBookName(mBook.getTitle());
                    }
                    openPdg(filepath);
                } else if (mBook.bookType == 1 || mBook.bookType == 4) {
                    String filepath = file.getAbsolutePath();
                    readEpubBook(mBook, filepath);

                } else if (mBook.bookType == 5) {
                    String filepath = file.getAbsolutePath();
                    mBook.setBookPath(filepath);
                    getPdzxInfo(mBook);
                }
            }
            getPageInfo();

        }
        bmManager.setReadMode(mReadMode);
        mReaderViewEx.setReadMode(mReadMode);
        bmManager.setStartPage(startPage);
        // Type 6 is the body text. Its total is forced to mTotalPage before the per-type table is
        // built, so the table agrees with what the opener computed.
        pageInfo.put(6, mTotalPage);
        for (int i = 1; i <= 9; i++) {
            // This local shadows the field. Only type 6 starts at the field's startPage; every
            // other type starts at 1. Types missing from pageInfo get a total of 0.
            int startPage = 1;
            int totalPage = 0;
            Integer pages = pageInfo.get(i);
            if (null != pages) {
                totalPage = pages.intValue();
            }
            if (i == 6) {
                startPage = this.startPage;
            }
            PageTypeInfo pti = new PageTypeInfo();
            pti.mPageType = i;
            pti.mStartPage = startPage;
            pti.mTotalPage = totalPage;
            mMapPageTypeInfos.put(i, pti);
        }
        mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
        // Here startPage is the field again, because the loop's local has gone out of scope.
        mNoteView.setPageInfo(pageInfo, startPage);
        mNotePopViewContainer.setPageInfo(pageInfo, startPage);

        if (mState == 1) {
            mInputProcessorCurl.setBookType(this, mBookType);
        }
        initViewButton();
        cloudUserData(1);

        getNoteShareStatus();
        pageInfo.put(6, mTotalPage);
        initNoteXmlParser();
        if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
            initPdfNoteXmlParser();
        } else if (mBookType == 101 || mBookType == 102) {
            initEpubNoteXmlParser();
        } else {
            mPdfNoteView.setVisibility(View.GONE);
        }

        mReaderViewEx.setBookType(mBookType);
        mPdfNoteView.setBookType(mBookType);
        if (bmManager != null)
            bmManager.setZoomInfo(screenWidth, screenHeight);
        // In two-page mode under mState 1, every note UI is hidden and the note container is
        // marked unviewable.
        if (mState == 1 && showTwoPages) {

            mNoteActvBtn.setVisibility(View.GONE);
            mNoteContainer.canView = false;
            mNoteContainer.setVisibility(View.GONE);
            mPdfNoteView.setVisibility(View.GONE);
        }

        setReadModeDayOrNight(mReadMode);
        // Epub and txt books are excluded because openEpub already sends message 101 itself when
        // mState is 0 or 2.
        if (!(mBookType == 101 || mBookType == 102)) {
            bookLoadStateHandler.sendEmptyMessage(101);

        }
    }

    private void fromPic(Bundle mBundle) {
        mReadType = 2;
        String title = mBundle.getString("title");
        resData = (PathResponse) mBundle.getSerializable("resdata");
        startPage = mBundle.getInt("startPage", 1);
        ssId = resData.getSSId();
        mNoteContainer.mSsid = ssId;
        // startPage is the number of the first page shown, so the last page number is startPage +
        // pages - 1. For example, starting at 5 with 10 pages gives 14.
        mTotalPage = startPage + resData.getPages() - 1;
        textBookName.setText(title);
        bmManager.setCount(mTotalPage);
        bmManager.setStartPage(startPage);
        bmManager.setPathResponse(resData);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);
        String username = UsersUtil.getCurUserName();
        bmManager.setUserName(username);
        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);

    }

    /**
     * 将pdzx 文件解密为临时 epub 文件并打开
     *
     * @param book
     */
    private void getPdzxInfo(final Book book) {
        // The decrypted output always goes to the same pdzx_temp.epub in the home folder. Each
        // open therefore replaces the previous temporary book.
        final String filepath = book.getBookPath();
        mBookType = parser.getBookType(filepath);

        // Without a valid certificate there is no book key, so the activity shows an error and
        // closes instead of decrypting.
        if (!checkBookCert(filepath)) {
            Toast.makeText(this, getString(R.string.open_book_error), Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            final String bookkey = certData.getBookKey();
            String homePath = ConstantModule.homeFolder.toString();
            String epubPath = homePath + "/pdzx_temp.epub";
            File file = new File(epubPath);
            // Any older output is deleted first, so a failed decryption cannot leave an earlier
            // book's file behind to be opened.
            if (file.exists())
                file.delete();

            parser.getOutputFile(filepath, epubPath, bookkey);

            book.setBookPath(epubPath);
            readEpubBook(book, epubPath);
        }
    }

    private void readEpubBook(Book book, String path) {

        // The default bookmark is keyed by the numeric ssid, so it can only be fetched once ssId
        // is known.
        if (ssId != null) {

            mapDefaultBookmark = bookmarkMgr.getDefaultBookmark(Integer.valueOf(ssId));

        }
        mReadType = 0;
        mBookType = 101;
        if (book.bookType == 4) {
            StatWrapper.onReadTxt(this);
            mBookType = 102;
        } else if (book.bookType == 1) {
            StatWrapper.onReadEpub(this);
            mBookType = 101;
        }
        if (textBookName != null) {
            // In states 0, 1 and 2 the title bar is left blank. The bitmap manager still gets the
            // title.
            if (mState == 1 ||
                    mState == 0 ||
                    mState == 2) {
                textBookName.setText("");
            } else {
                textBookName.setText(book.getTitle());
            }

            bmManager.setBookName(book.getTitle());
        }
        if (mapDefaultBookmark != null) {
            String fontName = "";
            if (mapDefaultBookmark.size() > 0) {
                int fontSize = (Integer) mapDefaultBookmark.get("fontSize");
                // A stored size of 0 or less keeps the current mFontSize.
                if (fontSize > 0) {
                    mFontSize = fontSize;
                }
                fontName = (String) mapDefaultBookmark.get("fontName");
            } else {
                // With no saved bookmark, the default font is looked up by name under
                // resources/fonts in the home folder.
                Map<String, Object> mapFontName = bookmarkMgr.getDefaultFontName();
                if (mapFontName.size() > 0) {
                    fontName = homeFolder.getAbsolutePath() + "/resources/fonts/" +
                            (String) (mapFontName.get("name"));
                }
            }
            if (fontName != "")
                fileExists(fontName);
        }

        openEpub(path);
    }

    private void onlineReadBook() {
        mReadType = 1;
        Bundle mBundle = getIntent().getExtras();
        resData = (PathResponse) mBundle.getSerializable("resdata");
        ssId = resData.getSSId();
        mNoteContainer.mSsid = ssId;
        startPage = resData.getStartPage();
        mTotalPage = resData.getPages();
        if (textBookName != null) {
            textBookName.setText(resData.getBookName());
            bmManager.setBookName(resData.getBookName());
        }
        // Online books of media type "book/pdfpdg" become type 51 and need InfoRule.dat. Every
        // other online book is treated as type 50.
        if (resData.getMediaType().equalsIgnoreCase("book/pdfpdg")) {
            mBookType = 51;
            downloadInfoRuleDat();
        } else {
            mBookType = 50;
        }
        bmManager.setCount(mTotalPage);
        bmManager.setPathResponse(resData);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);
        String username = UsersUtil.getCurUserName();
        bmManager.setUserName(username);
        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }

        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }

    private void openEpub(final String path) {
        bmManager.setFilePath(path);
        if (mState == 1) {
            mBitmapProvider.setBookType(mBookType);
        }
        // All layout, font and margin settings must reach epubParser before openBookNew, which
        // paginates with them.
        setEpubOutputSize();
        epubParser.setFontSize(mFontSize);
        epubParser.setFontSizeMap(initSizemap());
        epubParser.setFontTitle(mFontName);
        epubParser.setFontTitleEng(mFontNameEng);
        epubParser.setFontFilePath(mFontFilePath);

        epubParser.setFontFilePathEng(mFontFilePathEng);
        // Line spacing is 12dp and word spacing 1dp, converted to pixels for this screen's
        // density.
        int lineSpace = DisplayUtil.dp2px(this, 12.0F);
        epubParser.setLineSpace(lineSpace);
        int wordSpace = DisplayUtil.dp2px(this, 1.0F);
        epubParser.setWordSpace(wordSpace);
        // The epub cache lives in a per-book folder named after ssId under the home folder. It is
        // handed to the parser only if the folder exists or could be created.
        mFontFilePathEng = homeFolder.getAbsolutePath() + "/" + ssId + "/";
        int ret = checkAndCreateDirectory(mFontFilePathEng);
        if (ret == 0) {
            Log.d("PDGPARSER", "epub cachePath:" + mFontFilePathEng);
            epubParser.setCurrentBookRecordPath(mFontFilePathEng);//设置epub的缓存文件路径
        } else {
            Log.e("ReaderEx4Phone", "create epub cachePath error, path:" + mFontFilePathEng);
        }
        // On large screens the left and right margins are used as raw pixels; otherwise they are
        // treated as dp and converted. Top and bottom are always passed unchanged.
        int marginL = mScreenParam.isLargeInche() ? epubMarginParam.left : DisplayUtil.dp2px(this, epubMarginParam.left);
        int marginR = mScreenParam.isLargeInche() ? epubMarginParam.right : DisplayUtil.dp2px(this, epubMarginParam.right);
        epubParser.setMargin(marginL,
                epubMarginParam.top,
                marginR,
                epubMarginParam.bottom);

        if (mState == 0 || mState == 2) {

            mTotalPage = epubParser.openBookNew(path);
            loadTotalPageThread();
            readPageTip.setVisibility(View.GONE);
            mNoteViewEp.setMarginLeft(0);
            mNoteViewEp.setMarginTop(0);
            mReaderViewEx.setmNoteView(mNoteViewEp);

        } else if (mState == 1) {
            mInputProcessorCurl.setBookType(this, mBookType);
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
            mNoteViewEp.setMarginLeft(mBitmapProvider.getMarginRight());
            mNoteViewEp.setMarginTop(mBitmapProvider.getMarginTop());
            mBitmapProvider.setDrawCurrentPageStates(false);
            mBitmapProvider.setSendDrawMessageStates(false);
            mTotalPage = epubParser.openBookNew(path);
            loadTotalPageThread();
            readPageTip.setVisibility(View.GONE);
            seekBarEp.setVisibility(View.GONE);
        }
        bmManager.setCount(mTotalPage);
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);

        // Only states 0 and 2 report loading finished from here.
        if (mState == 0 || mState == 2) {
            bookLoadStateHandler.sendEmptyMessage(101);
        }
        if (mReaderViewEx != null) {
            mReaderViewEx.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
        }
        if (mCurlView != null) {
            mCurlView.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * Builds the 15 font sizes that the epub parser's size levels map to. Steps are +1 up to index
     * 9, +2 for indices 10–12 and +3 for 13–14, which gives 12..21, 23, 25, 27, 30, 33. Changing
     * the length changes how many size levels exist.
     */
    private int[] initSizemap() {
        int[] sizeMap = new int[15];
        sizeMap[0] = 12;
        for (int i = 1; i < sizeMap.length; i++) {
            if (i < 10) {
                sizeMap[i] = sizeMap[i - 1] + 1;
            } else if (i < 13) {
                sizeMap[i] = sizeMap[i - 1] + 2;
            } else {
                sizeMap[i] = sizeMap[i - 1] + 3;
            }
        }
        return sizeMap;
    }
}
