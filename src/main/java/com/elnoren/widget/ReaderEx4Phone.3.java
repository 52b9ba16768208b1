package com.elnoren.widget;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.ReaderApplication;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.ULibInfo;
import com.elnoren.document.bookCert;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.other.document.Book;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.document.BookCertInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.CheckBookCert;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.PdgNameUtil;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.UserLibInfoHandler;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import roboguice.activity.RoboActivity;

public class ReaderEx4Phone<MainActivity> extends RoboActivity implements
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener, ScreenProvider {

    private ButtonClickListener mClickedListener;
    private int mReadType;
    private int mFontSize;
	private int bookFromType;
    private int mState;
    //data count
    private int mTotalPage;
    private int startPage;

    @Inject
    @Named("homeFolder")
    private File homeFolder;
    @Inject
    @Named("uniqueId")
    private String uniqueId;

    private TextView textBookName;

    //note marker
    private NoteContainer mNoteContainer;
    private NoteView mNoteView;

    private PdfNoteView mPdfNoteView;
    private NoteXmlParserPdf mPdfNoteXmlParser;

    // book data
    private String mFontFilePath;
    private String mFontName;
    private String mFontNameEng;
    private String mFontFilePathEng;
    public Book metaData;
    public bookCert certData;

    private HashMap<Integer, Integer> pageInfo;
    private HashMap<Integer, Integer> validPageType;
    private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
    private String workSpace;

    private PdgInfo pdgInfo;
    private pdzParser pdfparser;
    private PdgParserEx parser;
    private String ssId;
    private String mBookPath;
    private File infoRuleFile;
    private BitmapProvider mBitmapProvider;
    private ReaderApplication ssreader;

    private boolean mPageModeChanged;

    private ReaderViewEx mReaderViewEx;

    protected boolean mStop;
    protected boolean mPause;

    private int[] libIds;
    private int[] libBindingNums;

    private String pdfCacheFile;
    private int mBookType;

    private NoteListPopupWindow mNoteListPopupWindow;

    private EpubParser epubParser;
    private boolean fromOut;
    private BookmarkMgrEx bookmarkMgr;

    private boolean extraRead;

    private int mScreenCloseMode;
    private int oldScreenTimeout;
    private ContentResolver c;

    private BitmapManager bmManager;
    private PageInfo openBookPI;

    private MuPDFCore mupdfCore;

    private NoteXmlParser mNoteXmlParser;

    @Inject
    private HttpAsyncClientProvider httpClientProvider;

    private int mExtraPageType;
    private int mExtraPageNo;

    private CloudNotifyReceiver rnfReceiver;

    private ReadNoteListManager readNoteListManager;

    private boolean toolBarView;
    private NotePopViewContainer mNotePopViewContainer;

    /**
     * Messages used: 104 loading visibility (arg1), 105 draw, 107 hint text (obj).
     */
    private final BookLoadStateHandler bookLoadStateHandler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // File deletion applies only when mReadType is 0 and the intent asked for it; mBookPath
        // must be set by then.
        if (mReadType == 0 && getIntent().getBooleanExtra("deleteAfterRead", false)) {	// 删除文件
            File file = new File(mBookPath);
            if (file.exists()) {
                file.delete();
                Log.i("ReaderEx4Phone", "delete file:" + mBookPath);
            }
        }
        if (pdfparser != null)
            pdfparser.EndPdf();
        if (mPdfNoteView != null) {
            mPdfNoteView.destoryOverlayBitmap();
            mPdfNoteView = null;
        }
        // Non-epub books with a note parser only save notes here. Types 101/102, or a missing note
        // parser, go through closeBookOnCurl instead, which also closes the epub parser.
        if (mNoteXmlParser != null && ((mBookType != 101) && (mBookType != 102))) {
            mNoteXmlParser.asychronousSave();
        } else {
            closeBookOnCurl();
        }
        if (mReaderViewEx != null) {
            mReaderViewEx.removeAllViews();
            mReaderViewEx = null;
        }
        cloudUserData(2);
    }

    private PageInfo setDefaultBookmark() {
    	PageInfo pi = null;
    	// State 1 reads the page from the curl bitmap provider; states 0 and 2 read it from
    	// mReaderViewEx. pi is dereferenced below whenever ssId is set.
    	if(mState == 0 || mState == 2) {
    		pi = mReaderViewEx.getCurPageInfo();
    	}
    	else if(mState == 1) {
    		pi = mBitmapProvider.getCurPageInfo();
    	}
        // Nothing is recorded while the page mode is changing. ssId goes through Integer.valueOf,
        // so it must be numeric text.
        if (ssId != null && mPageModeChanged == false){
        	// For types 101/102 the bookmark also stores the epub parser's font size, font path
        	// and the first-word record of the page; with no PageWordInfo the record is "". Other
        	// types store only page type and number, with 0 and "" for the rest.
        	if ((mBookType == 101) || (mBookType == 102)) {
        		mFontSize = epubParser.getFontSize();
        		mFontFilePath = epubParser.getFontFilePath();
        		String sRecord = "";
        		PageWordInfo pwi = null;
            	if(mState == 0 || mState == 2) {
            		pwi = bmManager.getCurrentPageInfo(pi.pageNo);
            	}
            	else if(mState == 1) {
            		pwi = mBitmapProvider.getCurrentPageInfo(false);
            	}
            	if(pwi != null) {
            		sRecord = pwi.getFirstWordRecord();
            	}
        		bookmarkMgr.setDefaultBookmark(Integer.valueOf(ssId),pi.pageType, pi.pageNo,mFontSize,mFontFilePath,sRecord);
        	} else {
        		bookmarkMgr.setDefaultBookmark(Integer.valueOf(ssId),pi.pageType, pi.pageNo, 0,"","");
        	}
        }
        return pi;
    }

    private void closeBookOnCurl() {
        destroyBitmapProvider();
        closeEpubParser();
        mPageModeChanged = false;
    }

    private void destroyBitmapProvider() {
        // Both teardown steps skip work while mPageModeChanged is set, so the bitmap provider is
        // destroyed only in state 1 during a real close. closeBookOnCurl clears the flag only
        // after these checks; clearing it first would make every guard pass.
        if (mState == 1 && mPageModeChanged == false) {
            mBitmapProvider.onDestroy();
        }
    }

    private void closeEpubParser() {
        if (((mBookType == 101) || (mBookType == 102)) && epubParser != null && !mPageModeChanged) {
            epubParser.closeBook();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The system timeout is written back only if a positive earlier value was kept; onResume
        // uses the same guard before overriding it.
        if (oldScreenTimeout > 0) {
            if (!Settings.System.putInt(c, "screen_off_timeout", oldScreenTimeout))
                Log.d("ReaderEx4Phone", "Error reseting screen timeout");
        }
        StatWrapper.onPause(this);
        // Pending loading, draw and hint messages are dropped before the position is saved.
        bookLoadStateHandler.removeCallbacksAndMessages(null);
        PageInfo pi = setDefaultBookmark();
        mPause = true;
        // getExtras() must be non-null here. Books opened from outside, or with fromType 1 or 3,
        // are not added to recent reads.
        int fromType = getIntent().getExtras().getInt("fromType", 0);

        if (!this.fromOut && fromType != 3 && fromType != 1) {
            setRecentRead(pi);
        }
        // Pairs with the registration in onResume, which creates a fresh receiver each time, so
        // every register has exactly one unregister.
        unregisterReceiver(rnfReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mScreenCloseMode != 0) {
            int screenTimeout = -1;
            // Timeouts in ms: mode 1 is 5*60*1000 = 300000, mode 2 is 600000, mode 3 is 1800000.
            // Mode 100 and any unlisted mode write -1.
            switch (mScreenCloseMode) {
            case 1:
                screenTimeout = 5 * 60 * 1000;
                break;
            case 2:
                screenTimeout = 10 * 60 * 1000;
                break;
            case 3:
                screenTimeout = 30 * 60 * 1000;
                break;
            case 100:
                screenTimeout = -1;
                break;
            }
            if (oldScreenTimeout > 0) {
                if (!Settings.System.putInt(c, "screen_off_timeout", screenTimeout))
                    Log.d("ReaderEx4Phone", "Error reseting screen timeout");
            }
        }
        StatWrapper.onResume(this);

        rnfReceiver = new CloudNotifyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.CLOUD_NOTIFY");
        this.registerReceiver(rnfReceiver, intentFilter);

        // Message 104 carries the visibility in arg1; here it hides the loading indicator.
        sendMessageLoading(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The HTTP client is bridged on start and destroyed on stop, so requests only live between
        // the two.
        httpClientProvider.bridge(this);
        mStop = false;
        mPause = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        httpClientProvider.destroy();
        mStop = true;
    }

    private void sendOnDrawMessage() {
        Message msg = bookLoadStateHandler.obtainMessage(105);
        bookLoadStateHandler.sendMessage(msg);
    }

    private Bitmap getResourcesBmp(int id) {
        return BitmapFactory.decodeResource(getResources(), id);
    }

    private void sendMessageLoading(int visibility) {
        Message msg = bookLoadStateHandler.obtainMessage();
        msg.what = 104;
        msg.arg1 = visibility;
        bookLoadStateHandler.sendMessage(msg);
    }

    private void showHintMessage(String msgHint) {
        Message msg = bookLoadStateHandler.obtainMessage();
        msg.what = 107;
        msg.obj = msgHint;
        bookLoadStateHandler.sendMessage(msg);
    }

    private void initMember() {

        File pdfCacheFolder = new File(homeFolder, "pdf_cache");
        if (!pdfCacheFolder.exists()) {
            pdfCacheFolder.mkdirs();
        }

        mExtraPageType = 0;
        mExtraPageNo = 0;

        mFontName = "\u9ed8\u8ba4\u7ec6\u9ed1\u4f53";
        mFontFilePath = homeFolder.getAbsolutePath() + "/resources/fonts/fzxh_GBK.ttf";
        mFontNameEng = "\u9ed8\u8ba4\u9ed1\u4f53";
        // Chinese and English text both use the same bundled font file.
        mFontFilePathEng = homeFolder.getAbsolutePath() + "/resources/fonts/fzxh_GBK.ttf";
        pdfCacheFile = pdfCacheFolder.getAbsolutePath();

        extraRead = false;
        ssreader = (ReaderApplication)getApplication();

        openBookPI = new PageInfo();
        mReadType = 0;
        toolBarView = true;

        parser = new PdgParserEx();
        pdfparser = new pdzParser();
        
        // An existing epub parser is kept and shared with bmManager.
        if (epubParser == null) {
        	epubParser= new EpubParser(this);
        }

        bmManager = new BitmapManager(this);
        // This count is replaced by the real page count when a book opens (openPdz, openPdg,
        // mupdf).
        bmManager.setCount(50);
        bmManager.setUniqueId(uniqueId);
        bmManager.setPdfCacheFile(pdfCacheFile);
        bmManager.setFontFilePath(mFontFilePath);
        bmManager.setEpubParser(epubParser);

        bookmarkMgr = new BookmarkMgrEx(this);

        mClickedListener = new ButtonClickListener();

        pageInfo = new HashMap<Integer, Integer>();
        validPageType = new HashMap<Integer, Integer>();
        mMapPageTypeInfos = new HashMap<Integer, PageTypeInfo>();

        // Slots 1 to 9 start at -1 here, while pdgInfo's slots start at 0.
        for (int i = 1; i <= 9; i++) {
            pageInfo.put(i, -1);
        }

        startPage = 1;
        mTotalPage = 0;

        // pdgInfo
        pdgInfo = new PdgInfo();
        for (int i = 1; i <= 9; i++)
            pdgInfo.pageInfo.put(i, 0);
    }

    private void reloadNoteFile(String filePath) {
    	mNoteXmlParser = new NoteXmlParser(this, mNoteView, mNoteContainer, mNotePopViewContainer, ssId);
        mNoteXmlParser.setHomeFolder(homeFolder);
        mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
        mNoteXmlParser.loadDom(filePath);
        // The container, the note list popup and the note list manager are all pointed at the new
        // parser, so none keeps the old one.
        mNoteContainer.mXmlParser = mNoteXmlParser;

        if (mNoteListPopupWindow != null) {
            mNoteListPopupWindow.setmNoteXmlParser(mNoteXmlParser);
        }

        if (readNoteListManager != null) {
            readNoteListManager.setmNoteXmlParser(mNoteXmlParser);
        }

        mNoteContainer.setIsLoaded(false);
        mNoteContainer.reLoad();
    }

    private void reloadPdfNoteFile(String filePath) {
        mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView, ssId);
        mPdfNoteXmlParser.setHomeFolder(homeFolder);
        mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
        // The view receives the parser before loadDom runs, then is redrawn for the current page
        // of whichever view mState selects.
        mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);
        mPdfNoteXmlParser.loadDom(filePath);

        if (mNoteListPopupWindow != null) {
            mNoteListPopupWindow.setPdfNoteXmlParser(mPdfNoteXmlParser);
        }
        PageInfo pi;
        if (mState == 1) {
            pi = mBitmapProvider.getCurPageInfo();
        } else {
            pi = mReaderViewEx.getCurPageInfo();
        }
        mPdfNoteView.update(pi.pageType, pi.pageNo);
        mPdfNoteView.updateScreen();
    }

    private void openPdf(String filePath, String bookName) {//打开pdf文件
        StatWrapper.onReadPdf(this);

        File file = new File(filePath);
        if (file.exists()) {
            int[] widthAndHeight = new int[1];
            int[] rotate = new int[1];
            widthAndHeight[0] = 0;
            rotate[0] = 0;

            if (textBookName != null) {
                if (bookName != null)
                    textBookName.setText(bookName);
                else
                    textBookName.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
            }

            bmManager.setBookKey("");
            bmManager.setFilePath(filePath);
            bmManager.setParser(parser);
            bmManager.setPdfParser(pdfparser);

            if (mState == 1) {
                mBitmapProvider.setReadType(mReadType);
                mBitmapProvider.setBookType(mBookType);
            }

            bmManager.setReadType(mReadType);
            bmManager.setBookType(mBookType);
            bmManager.setHomeFolder(homeFolder);

            mupdf(filePath);
        }
    }

    private void mupdf(String filePath) {
        mBookPath = filePath;
        // Every file opened through MuPDF becomes type 100, including PDFs decoded from type 4 pdz
        // files. If MuPDFCore throws, the type is still 100 and mTotalPage keeps its earlier
        // value.
        mBookType = 100;
        try {
            mupdfCore = new MuPDFCore(filePath);
            MuPDFCore.setFontFilePath(mFontFilePath);
            mTotalPage = mupdfCore.countPages();

            bmManager.setCount(mTotalPage);
            bmManager.setMupdfCore(mupdfCore);
            bmManager.setBookType(mBookType);
            
            if (mState == 1) {
                mBitmapProvider.setBookType(mBookType);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void openPdzCommon(String filePath) {
        // The file opens only if the certificate parses, parseCert returns 0 and a book key
        // exists. Otherwise nothing is opened and no message is shown.
        BookCertInfo ci = parser.getCertEx(filePath, "1", "5110309462", "1", "1", "com/elnoren/reader/document/BookCertInfo");
        CheckBookCert cbc = new CheckBookCert();
        if (cbc.parseParam(ci)) {
            if (cbc.parseCert(ci) == 0) {
                String bookKey = cbc.getBookKey();
                if (bookKey != null) {
                    getMetaData(filePath);
                    File file = new File(filePath);
                    String pdzName = file.getName();
                    // Cache name keeps the original extension, e.g. book.pdz becomes
                    // pdf_cache/book.pdz.pdf.
                    String pdfFile = pdfCacheFile + "/" + pdzName + ".pdf";
                    parser.getOutputFileEx(filePath, pdfFile, bookKey);
                    openPdf(pdfFile, null);
                }
            }
        }
    }

    private void openPdz(String filePath) {//打开pdz文件
        StatWrapper.onReadPdg(this);

        File file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            workSpace = file.getParent();

            mBookType = parser.getBookType(filePath);
            // Type 4 pdz files are decoded to a PDF in the cache and opened with MuPDF, before and
            // instead of the certificate check below.
            if (mBookType == 4) {
                openPdzCommon(filePath);
                return;
            }

            if (!checkBookCert(filePath)) {// 证书错误处理
                Toast.makeText(this, getString(R.string.open_book_error), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                getMetaData();
                if (metaData != null) {
                    int pageNum = metaData.getPageNum();
                    // A null metaData or a page count of 0 or less leaves bmManager unconfigured,
                    // with no message.
                    if (pageNum > 0) {
                        mTotalPage = pageNum;

                        if (textBookName != null) {
                            textBookName.setText(metaData.title);
                            bmManager.setBookName(metaData.title);
                        }

                        bmManager.setFilePath(filePath);

                        bmManager.setCount(mTotalPage);
                        bmManager.setParser(parser);
                        bmManager.setPdfParser(pdfparser);
                        bmManager.setBookKey(certData.getBookKey());

                        if (mState == 1) {
                            mBitmapProvider.setReadType(mReadType);
                            mBitmapProvider.setBookType(mBookType);
                        }

                        bmManager.setReadType(mReadType);
                        bmManager.setBookType(mBookType);
                        bmManager.setHomeFolder(homeFolder);
                    }
                }
            }
        }
    }

    private void openPdg(String filePath) {
        StatWrapper.onReadPdg(this);


        // For pdg books filePath is the book directory; page file names are appended to it. Pdz
        // books use the file's parent instead.
        workSpace = filePath;

        getPdgInfo(filePath);

        // A book without a user name opens without binding. With a name, anything but a successful
        // binding returns before bmManager is configured.
        String userName = getUserName(filePath);
        if (userName != null) {
            int ret = judgeUserBinding(userName);
            if (ret == 1) {
                bmManager.setBindingType(1);
                bmManager.setLibInfo(libIds, libBindingNums);

                String bdInfo = getBindingInfo(userName);
                String userNameAll = UsersUtil.getUserNameAll(userName, this.uniqueId);
                parser.setBindingInfo(bdInfo);
                parser.setDid(this.uniqueId);
                parser.setUserName(userNameAll);
                pdfparser.setBindingInfo(bdInfo);
                pdfparser.setDid(this.uniqueId);
                pdfparser.setUserName(userNameAll);
            } else {
                return;
            }
        }

        if (mBookType == 51) {
            bmManager.setInfoRule(infoRuleFile);
            getPageInfo();
        } else if (mBookType == 50) {
            startPage = pdgInfo.startPage;
            // Type 50 pages form one contiguous range, e.g. startPage 1 and endPage 250 give 250
            // pages. Type 51 takes its pages from the info rule file.
            mTotalPage = pdgInfo.endPage - pdgInfo.startPage + 1;
        }

        bmManager.setFilePath(filePath);
        bmManager.setCount(mTotalPage);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);

        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }

    private String getBindingInfo(String userName) {
        return UsersUtil.getBindingInfo(userName, uniqueId);
    }

    private String getUserName(String filePath) {
        String pdgName = null;
        if (mBookType == 50) {
            pdgName = PdgNameUtil.getPdgFileName(6, pdgInfo.startPage, 0);
        } else if (mBookType == 51) {
            pdgName = pdfparser.getPdgFileName(infoRuleFile.getAbsolutePath(), 6, 1);
        }
        String path = filePath + "/" + pdgName;

        return parser.getBindingInfo(path);
    }

    private int judgeUserBinding(String userName) {
        if (userName != null && userName.length() > 0) {
            String xmlDoc = UsersUtil.getUserLibInfo(userName, uniqueId);
            if (xmlDoc == null) {
                Intent it = new Intent();
                it.setClass(this, Login.class);
                it.putExtra("loginType", 1);
                it.putExtra("userName", userName);
                it.putExtra("fromType", bookFromType);
                // ssId must be numeric, or parseInt throws before Login starts. After finish() the
                // method still returns 0, so openPdg stops.
                it.putExtra("ssid", Integer.parseInt(ssId));
                startActivity(it);
                finish();
            } else {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    UserLibInfoHandler handler = new UserLibInfoHandler();
                    xr.setContentHandler(handler);
                    // getBytes() uses the platform default charset to turn the XML back into
                    // bytes.
                    xr.parse(new InputSource(new ByteArrayInputStream(xmlDoc.getBytes())));

                    List<ULibInfo> liList = new ArrayList<ULibInfo>();
                    liList = handler.libInfoList;

                    // libIds and libBindingNums are parallel: entry i of each comes from the same
                    // ULibInfo.
                    int size = liList.size();
                    libIds = new int[size];
                    libBindingNums = new int[size];

                    for (int i = 0; i < size; i++) {
                        ULibInfo libInfo = liList.get(i);
                        libIds[i] = libInfo.id;
                        libBindingNums[i] = libInfo.bindnum;
                    }

                } catch (Exception e) {

                }
                // Returns 1 even when parsing threw; the two arrays then keep their earlier
                // values.
                return 1;
            }
        }
        return 0;
    }
}
