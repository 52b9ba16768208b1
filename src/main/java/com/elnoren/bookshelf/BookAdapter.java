/*
 * List adapter for the bookshelf. changeCursor maps cursor rows into Book objects, and getView
 * binds each recycled BookView to its book. Binding takes covers from an injected bitmap cache,
 * falling back to a local cover file. It also moves the view's download listeners from its old
 * book to the new one, so progress reaches only the row that now shows that book. Selection comes
 * from a set supplied by the caller, and edit mode comes from the shelf's control panel.
 */
package com.elnoren.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.core.dao.SqliteSupport;
import com.elnoren.download.DownloadManager;
import com.elnoren.download.book.BookDownloadManager;
import com.elnoren.download.entity.DownloadFileInfo;
import com.elnoren.other.CoverBitmapCache;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.document.Book;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.util.BitmapUtil;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BookAdapter extends BaseAdapter {

    @Inject
    private BookOperation.BookViewEventAdapter eventAdapter;

    @Inject
    private CoverBitmapCache CACHE;

    private ImageView ivAdd;

    @Inject
    private IRecentBookDao recentDao;

    private Cursor cursor;

    private List<Book> books;

    private LayoutInflater inflater;

    /**
     * Set owned by the caller. A row is marked selected when its book is in the set, and null
     * means nothing is selected.
     */
    private Set<Book> selected;

    private BookShelf.BookControlPanel controlPanel;

    @Inject
    private LayoutInflater Inflater;

    private boolean editMode = false;

    private final String TAG = BookAdapter.class.getSimpleName();

    int position = -1;

    /**
     * 上下文对象
     **/
    private Context mContext;

    @Inject
    public BookAdapter( Context context ) {
        mContext = context;
        books = new ArrayList<Book>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void changeCursor( Cursor cursor ) {
        this.cursor = cursor;
        SqliteSupport support = new SqliteSupport();
        // Clearing first makes a new cursor replace the rows instead of adding to them.
        books.clear();
        support.query(books, cursor, SqliteShelfDao.BOOK_INFO_MAPPER);
        notifyDataSetChanged();
    }

    public void bindView( View view, Context context, int position ) {
        Book newBook = books.get(position);
        // Books whose ssid equals the shelf's SSId are forced to completed 1, so handleView
        // removes their progress view.
        if (newBook.getSsid() == BookShelf.SSId) {
            newBook.setCompleted(1);
        }

        ((BookView) view).setRecentDao(recentDao);

        ((BookView) view).setBookReadProgress(newBook);

        ((BookView) view).setEventAdapter(eventAdapter);

        Book oldBook = ((BookView) view).getBook();
        //保证不会一直重复加载同一封面
        if (null == oldBook || newBook.ssid != oldBook.ssid) {
            Bitmap cache = CACHE.createIfNotExist(newBook.ssid);
            // On a cache miss the cover is read from the local cover path and cached under the
            // ssid, so the next bind of that book skips the file read. If the file is absent or
            // unreadable, the view gets a null cover together with the default cover.
            if (null == cache) {
                String coverPath = PathUtil.getLocalOpdsCoverPath(newBook.ssid);
                Log.i(TAG, "book folder do not have cover! get cover from local img path:" + coverPath);
                File file = new File(coverPath);
                if (file.exists()) {
                    Log.i(TAG, "cover exist!");
                    cache = BitmapUtil.getLocalBitmap(coverPath);
                    if (null != cache) {
                        CACHE.put(newBook.ssid, cache);
                    }
                }
            }
            Bitmap defaultCover = ImageCache.getInstance().getLocalByResId(mContext, "defaultCover", R.drawable.book_loading_cover);
            ((BookView) view).changeOutInfo(newBook, cache, defaultCover);
            ((BookView) view).handlePosition(position);
            handleView(newBook, ((BookView) view));
        }

        // Applied on every bind, outside the book-change check, so reused rows follow the panel
        // even when their book stays the same.
        if (controlPanel != null) ((BookView) view).setInEditMode(controlPanel.isInEditMode());
    }

    /**
     * Must run before setBook replaces the view's book. It reads the old book to detach the view
     * as that book's download listener; otherwise a recycled row would keep getting the old book's
     * progress.
     */
    private void handleView( Book newBook, BookView view ) {
        Book oldBook = view.getBook();
        if (oldBook != null) {
            String oldBookId = String.valueOf(oldBook.ssid);
            if (DownloadManager.hasTask(oldBookId)) {
                DownloadManager.removeListener(oldBookId, view);
            }
        }

        view.clearOldInfo();
        view.setBook(newBook);
        view.setOnClickListener(view);
        view.setOnLongClickListener(view);
        view.setCoverCacheContainer(CACHE);
        view.setBookCoverState();

        if (selected != null) {
            if (selected.contains(newBook)) {
                view.setBookSelected(true);
            } else {
                view.setBookSelected(false);
            }
        } else {
            view.setBookSelected(false);
        }

        String newBookId = String.valueOf(newBook.ssid);
        // Unfinished books get a progress view. With a live task the view listens for progress;
        // without one the book is set to completed 2. A pending task shows the pending state.
        // Otherwise progress starts from the stored existing and total lengths, or 0 of 0 when
        // there is no download record.
        if (newBook.completed != 1) {
            view.createIfNoProcessView(Inflater);

            if (DownloadManager.hasTask(newBookId)) {
                DownloadManager.addListener(String.valueOf(newBook.ssid), view);
                view.setProgressColor(false);
            } else {
                newBook.completed = 2;
                view.setProgressColor(true);
            }

            if (DownloadManager.hasPendingTask(newBookId)) {
                view.onPending(newBookId);
            } else {
                DownloadFileInfo downloadFile = DownloadManager.getDownloadFileInfo(view.getContext(), newBookId);
                if (downloadFile != null) {
                    view.onTotalLength(newBookId, mContext, downloadFile.getExistLen(), downloadFile.getTotalLen());
                } else {
                    view.onTotalLength(newBookId, mContext, 0, 0);
                }
            }
        } else {
            view.removeProcessView();
        }


        BookShelf.ResumeAsynPathRequestHelper pathRequestHelper = null;
        // When BookDownloadManager holds a helper for this book id, the helper's listener is
        // switched to this view, so it reports to the row that now shows the book.
        if (BookDownloadManager.contains(newBookId)) {
            pathRequestHelper = (BookShelf.ResumeAsynPathRequestHelper) BookDownloadManager.get(newBookId);
            pathRequestHelper.setListener(view);
        }
    }

    void setBookControlPanel( BookShelf.BookControlPanel controlPanel ) {
        this.controlPanel = controlPanel;
    }

    public void setSelectedBooks( Set<Book> selected ) {
        this.selected = selected;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode( boolean editMode ) {
        this.editMode = editMode;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem( int position ) {
        return books.get(position);
    }

    @Override
    public long getItemId( int position ) {
        return 0;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // The row layout id comes from the parent's tag, so the parent needs an Integer tag before
        // the first getView; a missing tag fails on unboxing.
        int layout = (Integer) parent.getTag();
        if (convertView == null) {
            convertView = inflater.inflate(layout, null);
        }

        bindView(convertView, mContext, position);
        return convertView;
    }
}
