package com.elnoren.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.document.MuluElement;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.bookCatelog;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.readerex.phone.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.activity.RoboActivity;

public class ReaderEx4Phone<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnTouchListener, ReaderViewActionListener, ScreenProvider {

    private ReaderViewEx mReaderViewEx;
    private CurlView mCurlView;
    private BitmapProvider mBitmapProvider;
    private HashMap<Integer, Integer> pageInfo;
    private TextView readPageTip;
    private SeekBar seekBarEp;
    private SeekBar seekBarEpNight;
    private ReadCatalogPopupWindow readCatalogPopupWindow;
    private ProgressBar loadingImg;

    private BitmapManager bmManager;
    private String ssId;
    private int startPage,mTotalPage;
    private int mReadType;
    private int mBookType;
    private PageInfo openBookPI;
    private PathResponse resData;
    private HashMap<Integer, Integer> validPageType;
    private BookmarkAdapterEx bookmarkAdapter;
    private ReadCatalogManager catalogManager;
    private MuluAdapter muluAdapter;
    private File catFile;
    private ArrayList<MuluElement> mPdfOutlinesCount = null;
    private ArrayList<MuluElement> mPdfOutlines = null;
    private BookmarkMgrEx bookmarkMgr;
    private Map<String, Object> mapDefaultBookmark;
    private int mState;
    private int mReadMode;
    private int mExtraPageType,mExtraPageNo;

    // mState 0 and 2 show pages in mReaderViewEx, mState 1 in mCurlView.
    private void getDefaultBookmark() {
        Map<String, Object> map = mapDefaultBookmark;
        BookPagesInfo bpi=null;
        int pageType = 6;
        int position = startPage;
        // A positive extra page type and page number both override any saved bookmark.
        if(mExtraPageType>0&&mExtraPageNo>0){
            if (mState == 0 || mState == 2) {
                mReaderViewEx.setDisplayedViewIndex(mExtraPageType, mExtraPageNo);
            } else if (mState == 1) {
                mCurlView.gotoPage(mExtraPageType, mExtraPageNo, true, bpi, "defaultBookmark0");
            }
        	return;
        }
        
        if (ssId == null) {
            Log.d("goto-Page", "default-bookmark: ssid or book mark is null");
            if (mState == 0 || mState == 2) {
                mReaderViewEx.setDisplayedViewIndex(6, 1);
            } else if (mState == 1) {
                mCurlView.gotoPage(6, 1, true, bpi, "defaultBookmark1");
            }
            return;
        }
        
        // Types 101 and 102 keep the preset mapDefaultBookmark. All other types load the stored
        // default bookmark for this ssId.
        if (mBookType != 101 && mBookType != 102) {
            map = bookmarkMgr.getDefaultBookmark(Integer.valueOf(ssId));
        }
        if (map.size() > 0) {
            position = (Integer) map.get("pageNo");
            pageType = (Integer) map.get("pageType");
            // A body-page (type 6) position outside startPage..mTotalPage falls back to startPage.
            // For example, with startPage 3 and 120 pages, position 0 or 500 becomes 3.
            if (mBookType != 101 && mBookType != 102 && pageType == 6) {
                if (position < startPage || position > mTotalPage) {
                    position = startPage;
                }
            }
            // openBookPI receives the position before the 101/102 cap and the page-type range
            // check below.
            openBookPI.pageType = pageType;
            openBookPI.pageNo = position;
        }
        if (mState == 0 || mState == 2) {
            // For 101/102 the position is capped at mTotalPage only when the total is known (above
            // zero).
            if ((mBookType == 101 || mBookType == 102) && mTotalPage > 0 && position > mTotalPage) {
                position = mTotalPage;
            }
            // This range fix applies only in states 0 and 2. State 1 passes pageType through
            // unchanged.
            if (pageType <= 0 || pageType > 9) {
                pageType = 6;
            }
            bpi = null;

            if (mBookType == 101 || mBookType == 102) {
                String readRecord = (String) map.get("readRecord");
                // A non-empty read record restores the exact place through BookPagesInfo. Without
                // one, the book opens at page 1.
                if (readRecord != null && !readRecord.equals("")) {
                    bpi = new BookPagesInfo();
                    bpi.setRecord(readRecord);
                } else {
                    position = 1;
                }
            }
            mReaderViewEx.setDisplayedViewIndex(pageType, position, bpi);
        } else if (mState == 1) {
            bpi = null;

            if (mBookType == 101 || mBookType == 102) {
                String readRecord = (String) map.get("readRecord");
                if (readRecord != null && !readRecord.equals("")) {
                    bpi = new BookPagesInfo();
                    bpi.setRecord(readRecord);
                } else {
                    position = 1;
                }
            }
            mCurlView.gotoPage(pageType, position, true, bpi, "defaultBookmark2");
        }
    }

    private boolean addBookmark(String title, String remark) {
        PageInfo pi = null;
        PageWordInfo pwi = null;
        if (mState == 0 || mState == 2) {
            pi = mReaderViewEx.getCurPageInfo();
            pwi = mReaderViewEx.getCurPageWordInfo();
        } else if (mState == 1 && mBitmapProvider != null) {
            pi = mBitmapProvider.getCurPageInfo();
            pwi = mBitmapProvider.getCurrentPageInfo(false);
        }
        String sRecord = "";
        // Only an empty title triggers the text lookup, so sRecord stays empty whenever a title is
        // passed in.
        if (title == null || "".equals(title)) {
            String sTitle = "";
            if (pwi != null) {
                sTitle = pwi.subString(30);
                sRecord = pwi.getFirstWordRecord();
            }
            if (!sTitle.equals("") && (title == null || title.equals(""))) {
                title = sTitle;
            }
        }
        // A missing ssId stores and looks up bookmarks under id 0.
        int ssid = (ssId == null) ? 0 : Integer.valueOf(ssId);
        long br = bookmarkMgr.insertNewBookmark(ssid, title, pi.pageType, pi.pageNo, sRecord, remark);
        // -2 means the bookmark already exists. The user is told, and the call still counts as
        // success. -1 is the only failure.
        if (br == -2) {
            Toast.makeText(this, R.string.bookmark_exist, Toast.LENGTH_SHORT).show();
            return true;
        } else if (br == -1) {
            return false;
        }
        if (bookmarkAdapter != null)
            bookmarkAdapter.refresh();
        return true;
    }

    private boolean addBookmark(String title, int pageType, int pageNum) {
        int ssid = (ssId == null) ? 0 : Integer.valueOf(ssId);
        long ret = bookmarkMgr.insertBookmark(ssid, title, pageType, pageNum, null, 0, null,null);
        // Any non-negative id is success. The adapter is refreshed either way.
        boolean b = (ret >= 0);
        if (bookmarkAdapter != null)
            bookmarkAdapter.refresh();
        return b;
    }

    private boolean deleteBookmark(int pageType, int pageNum) {
        int i = (ssId == null) ? 0 : Integer.valueOf(ssId);
        boolean ret = bookmarkMgr.deleteBookMarkInPage(i, pageType, pageNum);
        if (bookmarkAdapter != null)
            bookmarkAdapter.refresh();
        return ret;
    }

    private void deleteAllBookmark() {
        new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.bookmark_alert_clear)
                .setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        // Without an ssId, confirming does nothing.
                        if (ssId != null) {
                            bookmarkMgr.deleteAllUserBookmark(Integer.valueOf(ssId));
                            bookmarkAdapter.refresh();
                        }
                    }
                }).setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                }).show();
    }

    @Override
    public void onCategoryChange(int pageType, int pageNo) {
        int iPage = pageNo;
        if (mBookType == 101 || mBookType == 102) {
            // For 101/102, pageNo is a catalog entry, not a page. The target becomes the page
            // bmManager lands on. If that call fails, pageNo is used as is.
            int state = bmManager.gotoCatalog(pageNo);
            if (state == 0) {
                iPage = bmManager.getCurrentPageNum();
            } else {
                Log.e("jump2Catelog", "get Catalog Page Error. state is " + state);
            }

        }
        // Targets outside 1..mTotalPage are logged and ignored, but the popup is still dismissed.
        if (iPage > 0 && iPage <= mTotalPage) {
            if (mState == 1) {
                BookPagesInfo bpi = null;
                mCurlView.gotoPage(pageType, iPage, false, bpi, "categoryChange");
            } else if (mState == 0 || mState == 2) {
                mReaderViewEx.setDisplayedViewIndex(pageType, iPage);
            }

        } else {
            Log.e("jump2Catelog", "catalog Page " + iPage + " is overflow (1~" + mTotalPage + ")");
        }

        if (readCatalogPopupWindow != null && readCatalogPopupWindow.isShowing()) {
            readCatalogPopupWindow.dismiss();
        }

    }

    private View ShowCatalog(View v) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.popup_cacatalog_window, null);
        if (muluAdapter != null) {
            muluAdapter.clear();
        }

        // Both lists are emptied first because the catalog readers only append to them.
        if (mPdfOutlinesCount != null) {
            mPdfOutlinesCount.clear();
        }

        if (mPdfOutlines != null) {
            mPdfOutlines.clear();
        }
        
        try {
            if (mBookType != 101 && mBookType != 102) {
                GetCatalog();
            } else {
                GetCatalogEpub();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Returns null on a missing catalog file or a parse failure. For 101/102 it also
            // returns null after showing its own popup, so only the other types hand back a view
            // for the caller to show.
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }

        muluAdapter = new MuluAdapter(this, R.layout.catalog_listitem, mPdfOutlinesCount, mPdfOutlines);
        muluAdapter.setReadMode(mReadMode);
        int curPageType, curPageNo;
        if (mState == 1) {
            curPageType = mBitmapProvider.getCurPageInfo().pageType;
            curPageNo = mBitmapProvider.getCurPageInfo().pageNo;
        } else {
            PageInfo pi = mReaderViewEx.getCurPageInfo();
            curPageType = pi.pageType;
            curPageNo = pi.pageNo;
        }

        View rootView = null;
        if (mBookType != 101 && mBookType != 102) {
            // The catalog manager is created once and reused, so its lists and current page are
            // set again on every call.
            if (catalogManager == null) {
                catalogManager = new ReadCatalogManager(this, R.layout.read_catalog_list);
            }
            catalogManager.setPdfOutlines(mPdfOutlines);
            catalogManager.setPdfOutlinesCount(mPdfOutlinesCount);
            catalogManager.setReaderViewActionListener(this);

            catalogManager.setCurrentPage(curPageType, curPageNo);
            rootView = catalogManager.getRootView();
        } else {
            // For 101/102 the current page is translated into its chapter index so the adapter
            // highlights the chapter rather than the page.
            bookCatelog catelog = bmManager.getChapterInfoByPageNumber(curPageNo);
            if (catelog != null) {
                curPageNo = catelog.index;
            }
            CategoryPopupWindow cw = new CategoryPopupWindow(ReaderEx4Phone.this, v, popupView);
            muluAdapter.setCurPage(curPageType, curPageNo);
            cw.setReaderViewActionListener(this);
            cw.changeBackground(mReadMode);
            cw.setReadMode(mReadMode);
            cw.setMuluAdapter(muluAdapter);
            cw.initViews();
            cw.show();
        }

        return rootView;
    }

    private void GetCatalog() throws XmlPullParserException, FileNotFoundException {
        // 解析xml
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xrp = factory.newPullParser();
        int pageType, pageNo;
        int count = 0;
        int parentId = 0;
        Boolean isMulLevel = false;
        int childNo = 0;
        // Without a catalog file nothing is added, not even the page-type entries.
        if (catFile != null) {
            InputStream in = new FileInputStream(catFile);
            xrp.setInput(in, "UTF-8");
            try {
                while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xrp.getEventType() == XmlPullParser.START_TAG) {
                        String name = xrp.getName();
                        if (name.equals("tree")) {
                            // Attributes are read by position, not by name: index 1 is the title,
                            // 2 the page number and 4 the page type. Reordering attributes in the
                            // catalog file changes what is read.
                            String title = xrp.getAttributeValue(1);
                            pageNo = Integer.valueOf(xrp.getAttributeValue(2));
                            pageType = Integer.valueOf(xrp.getAttributeValue(4));
                            MuluElement parentCatalogElement = new MuluElement(String.valueOf(count), title, false,
                                    false, "00", 0, pageNo, pageType, false);

                            mPdfOutlinesCount.add(parentCatalogElement);
                            mPdfOutlines.add(parentCatalogElement);
                            parentId = count;
                            isMulLevel = true;
                        } else if (name.equals("node")) {
                            String title = xrp.getAttributeValue(1);
                            pageNo = Integer.valueOf(xrp.getAttributeValue(2));
                            pageType = Integer.valueOf(xrp.getAttributeValue(4));
                            // isMulLevel is never reset after the first tree, so every later node
                            // becomes a child of the most recent tree, even after that tree has
                            // closed. A node before any tree stays top-level.
                            if (isMulLevel) {
                                MuluElement CatalogElement = new MuluElement(String.valueOf(count), title, true, false,
                                        String.valueOf(parentId), 1, pageNo, pageType, false);
                                mPdfOutlines.add(CatalogElement);
                            } else {
                                MuluElement CatalogElement = new MuluElement(String.valueOf(count), title, false,
                                        false, "00", 0, pageNo, pageType, false);
                                mPdfOutlinesCount.add(CatalogElement);
                                mPdfOutlines.add(CatalogElement);
                            }
                            childNo++;
                        }
                    } else if (xrp.getEventType() == XmlPullParser.END_TAG) {
                        if (xrp.getName().equals("tree")) {
                            // childNo is reset only here. Nodes seen before the first tree are
                            // counted too, so they mark the first tree as having children.
                            if (childNo > 0) {
                                mPdfOutlinesCount.get(mPdfOutlinesCount.size() - 1).setMhasChild(true);
                                childNo = 0;
                            }
                        }

                    }
                    xrp.next();
                    // count advances once per parser event, not per tree or node, so entry ids are
                    // unique but not consecutive. Any file yielding at least one event leaves
                    // count above zero, which drops the text-page entry below.
                    count++;
                }
            } catch (XmlPullParserException e) {
                // Parse errors are only logged. Entries read up to that point are kept, and the
                // page-type entries are still added.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String[] pageTypeItems = getPageType();
            int i = 0;
            if (pageTypeItems != null) {
                for (String item : pageTypeItems) {
                    // validPageType maps item index to page type and is filled by getPageType just
                    // above, so it must run before this loop.
                    MuluElement mulu = new MuluElement("-1", item, false, false, "00", 0, 1, validPageType.get(i), false);

                    // text pages are skipped once the catalog file has produced entries
                    if (count <= 0 || !pageTypeItems[i].equalsIgnoreCase(getString(R.string.txt_page))) {
                        if (pageTypeItems[i].equalsIgnoreCase(getString(R.string.att_page))) {
                            mPdfOutlinesCount.add(mPdfOutlinesCount.size(), mulu);
                            mPdfOutlines.add(mPdfOutlines.size(), mulu);
                        } else {
                            // Items are inserted at their own index, so the page-type entries end
                            // up ahead of the parsed outline in array order. A skipped text item
                            // still advances i, which leaves a gap in that index sequence. The
                            // attachment page instead goes to the end of both lists.
                            mPdfOutlinesCount.add(i, mulu);
                            mPdfOutlines.add(i, mulu);
                        }
                    }
                    i++;
                }
            }
        }
    }

    private void GetCatalogEpub() {
        bookCatelog[] catelogList = bmManager.getCatalog();
        if (catelogList == null || catelogList.length == 0) {
            return;
        }
        bookCatelog cate;
        int iLen = catelogList.length;
        int i;
        int parentId = 0;
        int[] lv = new int[10];

        for (i = 0; i < iLen; i++) {
            cate = catelogList[i];
            // The tree is flattened to two levels. Every entry deeper than level 1 becomes a child
            // of the most recent level-1 entry, whatever its actual depth. The page number is
            // cate.id and the page type is always 6.
            if (cate.level == 1) {
                MuluElement parentCatalog = new MuluElement(String.valueOf(i), cate.title, false, false, "00", 0,
                        cate.id, 6, false);
                parentCatalog.setCatelogIndex(cate.index);
                if (i < iLen - 1) {
                    int nextLevel = catelogList[i + 1].level;
                    // An entry is marked as having children only when the next entry in the list
                    // is deeper.
                    if (cate.level < nextLevel) {
                        parentCatalog.setMhasChild(true);
                    }
                }
                mPdfOutlinesCount.add(parentCatalog);
                mPdfOutlines.add(parentCatalog);
                parentId = i;
                lv[cate.level - 1] = i;

            } else {
                MuluElement childCatalog = new MuluElement(String.valueOf(i), cate.title, true, false,
                        String.valueOf(parentId), 1, cate.id, 6, false);
                childCatalog.setCatelogIndex(cate.index);
                if (i < iLen - 1) {
                    int nextLevel = catelogList[i + 1].level;
                    if (cate.level < nextLevel) {
                        lv[cate.level - 1] = i;
                    }
                }
                mPdfOutlines.add(childCatalog);
            }
        }
    }

    private String[] getPageType() {
        String[] pageTypeArray = this.getResources().getStringArray(R.array.page_type);
        String[] ss = null;
        int i, size, count;
        if (mReadType == 0) {
            count = 0;
            for (i = 1; i <= 6; i++) {
                // Counts for page types 1 to 6 are read from pageInfo, and each type with a
                // positive count is listed. For example, counts {1:1, 2:0, 3:2, 4:0, 5:0, 6:200}
                // give names for types 1, 3 and 6 and validPageType {0:1, 1:3, 2:6}. Existing keys
                // are overwritten, not cleared.
                size = pageInfo.get(i).intValue();
                if (size > 0) {
                    count++;
                }
            }
            if (count > 0) {
                ss = new String[count];
                count = 0;
                for (i = 1; i <= 6; i++) {
                    size = pageInfo.get(i).intValue();
                    if (size > 0) {
                        ss[count] = pageTypeArray[i];
                        validPageType.put(count, i);
                        count++;
                    }
                }

                return ss;
            }
        } else if (mReadType == 1) {
            size = resData.pageType.size();
            if (size > 0) {
                ss = new String[size];
                for (i = 0; i < size; i++) {
                    int pageType = resData.pageType.get(i);
                    validPageType.put(i, pageType);
                    ss[i] = pageTypeArray[pageType];
                }

                return ss;
            }
        }
        // Returns null when no page type qualifies or when mReadType is neither 0 nor 1.
        return ss;
    }

    private void setSeekBar(int pageType, int curPage, int totalPage) {
        // Types 101 and 102 always use the seek-bar variant in states 0 to 2.
        if ((mBookType == 101 || mBookType == 102)
                && (mState == 1 || mState == 0 || mState == 2)) {
            setSeekBarEp(pageType, curPage, totalPage);
            return;
        }
        String tipText = "";
        String tip;

        // A non-positive page leaves the tip text unchanged.
        if (curPage > 0) {
            switch (pageType) {
            case 1:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.cov_page) + ":" + tip;
                break;
            case 2:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.bok_page) + ":" + tip;
                break;
            case 3:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.leg_page) + ":" + tip;
                break;
            case 4:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.fow_page) + ":" + tip;
                break;
            case 5:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.cat_page) + ":" + tip;
                break;
            case 6:
                // Body pages show "current/total" and return early. A non-positive total hides the
                // tip.
                if (totalPage <= 0) {
                    readPageTip.setVisibility(View.GONE);
                } else {
                    if (readPageTip.getVisibility() == View.GONE && (mBookType != 101 && mBookType != 102)) {
                        readPageTip.setVisibility(View.VISIBLE);
                    }
                    readPageTip.setText(new StringBuilder(String.valueOf(curPage)).append("/").append(totalPage)
                            .toString());
                }
                return;
            case 8:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.att_page) + ":" + tip;
                break;
            case 9:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.bac_page) + ":" + tip;
                break;
            }
            readPageTip.setText(tipText);
        }
    }

    private void setSeekBarMax(int max) {
        if (seekBarEp != null) {
            // Seek-bar values are offset by startPage, so progress 0 is the first numbered page.
            // For example, startPage 3 and 120 pages give max 117, and page 10 gives progress 7.
            seekBarEp.setMax(max - startPage);
        }
        if (seekBarEpNight != null) {
            seekBarEpNight.setMax(max - startPage);
        }

    }

    private void setSeekBarProgress(int curPage) {
        if (seekBarEp != null) {
            seekBarEp.setProgress(curPage - startPage);
        }
        if (seekBarEpNight != null) {
            seekBarEpNight.setProgress(curPage - startPage);
        }
    }

    private void setSeekBarEp(int pageType, int curPage, int totalPage) {
        if (seekBarEp == null) {
            return;
        }

        String tipText = "";
        String tip;

        if (curPage > 0) {
            switch (pageType) {
            case 1:
                // Non-body pages reset only the main seek bar to 0. The night bar keeps its value.
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.cov_page) + ":" + tip;
                break;
            case 2:
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.bok_page) + ":" + tip;
                break;
            case 3:
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.leg_page) + ":" + tip;
                break;
            case 4:
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.fow_page) + ":" + tip;
                break;
            case 5:
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.cat_page) + ":" + tip;
                break;
            case 6:
                if (totalPage <= 0) {
                    readPageTip.setVisibility(View.GONE);
                    seekBarEp.setVisibility(View.GONE);
                    seekBarEpNight.setVisibility(View.GONE);
                } else {
                    // The max is set only while the tip is hidden. For 101/102 the tip is never
                    // made visible here, so it stays hidden and the max is refreshed on every
                    // call.
                    if (readPageTip.getVisibility() == View.GONE) {
                        if (mBookType != 101 && mBookType != 102) {
                            readPageTip.setVisibility(View.VISIBLE);
                        }
                        // mReadMode 0 shows seekBarEp. Any other mode shows seekBarEpNight.
                        if (mReadMode == 0) {
                            if (seekBarEp.getVisibility() == View.GONE) {
                                seekBarEp.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (seekBarEpNight.getVisibility() == View.GONE) {
                                seekBarEpNight.setVisibility(View.VISIBLE);
                            }
                        }
                        setSeekBarMax(totalPage);
                    }
                }
                setSeekBarProgress(curPage);
                return;
            case 8:
                seekBarEp.setProgress(0);

                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.att_page) + ":" + tip;
                break;
            case 9:
                seekBarEp.setProgress(0);

                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.bac_page) + ":" + tip;
                break;
            // Unknown types reset the bar and clear the tip.
            default:
                seekBarEp.setProgress(0);
                break;
            }
            readPageTip.setText(tipText);
        }
    }

    private void viewLoadingBar(int status) {
        // Only status 0 shows the loading bar. Every other value hides it.
        if (status == 0) {
            loadingImg.setVisibility(View.VISIBLE);
        } else {
            loadingImg.setVisibility(View.GONE);
        }
    }
}
