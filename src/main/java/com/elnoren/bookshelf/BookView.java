/*
 * A shelf cell: public setters supply its Book, cover bitmaps, position, edit state and read
 * progress, which it draws through BookCoverDrawable and a progress bar added on demand. As a
 * DownloadListener it turns download events into cover states (downloading, paused, completed) and
 * percentages. Clicks and the long-press menu only decide which action applies, then forward it to
 * the BookViewEventAdapter with the book's ssid and this view.
 */
package com.elnoren.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.bookshelf.view.BookCoverDrawable;
import com.elnoren.booktransfer.BluetoothSendActivity;
import com.elnoren.booktransfer.WifiSendActivity;
import com.elnoren.core.dao.DefaultRowMapper;
import com.elnoren.core.dao.RowMapper;
import com.elnoren.download.DownloadListener;
import com.elnoren.download.DownloadManager;
import com.elnoren.download.book.BookDownloadManager;
import com.elnoren.download.error.FileAlreadyExistException;
import com.elnoren.other.CoverBitmapCache;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.document.Book;

/**
 * 书架上的一本书：封面、书名、下载进度；点击阅读（编辑模式下选中），长按弹出操作
 */
public class BookView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, BookOperation,
		DownloadListener {

	/** 最近阅读的页码 */
	private static final RowMapper<Book> RECENT_MAPPER = new DefaultRowMapper<Book>() {
		// Only pageNo is mapped; the returned Book carries no other fields from the row.
		@Override
		public Book mapRow(Cursor cursor) {
			Book book = new Book();
			book.pageNo = getInt(cursor, "pageNo");
			return book;
		}
	};

	private Book mBook;
	private BookViewEventAdapter mEventAdapter;
	private IRecentBookDao mRecentDao;
	private CoverBitmapCache mCache;
	private BookCoverDrawable mCover;
	private ImageView ivCover;
	private ImageView ivSelected;
	private TextView tvBookName;
	private View mProgressView;
	private ProgressBar pbDownload;
	private TextView tvProgress;
	private boolean mEditMode;
	private boolean mSelected;
	private int mPosition;

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ivCover = (ImageView) findViewById(R.id.ivCover);
		ivSelected = (ImageView) findViewById(R.id.ivSelected);
		tvBookName = (TextView) findViewById(R.id.tvBookName);
		mCover = new BookCoverDrawable(getContext(), false, null);
		ivCover.setImageDrawable(mCover);
	}

	public void setRecentDao(IRecentBookDao recentDao) {
		mRecentDao = recentDao;
	}

	/** 没读过的书显示“新”标记 */
	public void setBookReadProgress(Book book) {
		Book recent = mRecentDao.get(book.ssid, RECENT_MAPPER);
		// No recent record maps to page 0 of pageNum; setRecentDao must be called first, because
		// mRecentDao is used unchecked.
		mCover.setCurPage(recent == null ? 0 : recent.pageNo);
		mCover.setTotalPage(book.pageNum);
	}

	public void setEventAdapter(BookViewEventAdapter eventAdapter) {
		mEventAdapter = eventAdapter;
	}

	public Book getBook() {
		return mBook;
	}

	public void setBook(Book book) {
		mBook = book;
	}

	public void changeOutInfo(Book book, Bitmap cover, Bitmap defaultCover) {
		tvBookName.setText(book.title);
		// A null cover falls back to the default bitmap; invalidate makes the ImageView redraw the
		// changed drawable.
		mCover.setCoverBitMap(cover != null ? cover : defaultCover);
		ivCover.invalidate();
	}

	public void handlePosition(int position) {
		mPosition = position;
	}

	public void setInEditMode(boolean editMode) {
		mEditMode = editMode;
		updateSelected();
	}

	public void setBookSelected(boolean selected) {
		mSelected = selected;
		updateSelected();
	}

	private void updateSelected() {
		// The check mark shows only when the cell is in edit mode and selected; INVISIBLE keeps
		// its space, so the layout does not shift.
		ivSelected.setVisibility(mEditMode && mSelected ? VISIBLE : INVISIBLE);
	}

	public void clearOldInfo() {
		removeProcessView();
		mCover.setIsDownloading(false);
		mCover.setIsPaused(false);
	}

	public void setCoverCacheContainer(CoverBitmapCache cache) {
		mCache = cache;
	}

	public void setBookCoverState() {
		boolean downloading = DownloadManager.hasTask(String.valueOf(mBook.ssid));
		// A completed book (completed == 1) is neither downloading nor paused; otherwise a task in
		// DownloadManager means downloading, and no task means paused.
		mCover.setIsDownloading(mBook.completed != 1 && downloading);
		mCover.setIsPaused(mBook.completed != 1 && !downloading);
	}

	public void createIfNoProcessView(LayoutInflater inflater) {
		// Inflated once and reused until removeProcessView drops it, so repeated calls add no
		// duplicate views.
		if (mProgressView == null) {
			mProgressView = inflater.inflate(R.layout.book_progress, this, false);
			pbDownload = (ProgressBar) mProgressView.findViewById(R.id.pbDownload);
			tvProgress = (TextView) mProgressView.findViewById(R.id.tvProgress);
			addView(mProgressView);
		}
	}

	public void removeProcessView() {
		if (mProgressView != null) {
			removeView(mProgressView);
			mProgressView = null;
		}
	}

	/** 暂停时灰色，下载中绿色 */
	public void setProgressColor(boolean paused) {
		if (tvProgress != null) {
			tvProgress.setTextColor(paused ? Color.GRAY : Color.rgb(0, 160, 0));
		}
	}

	public void onTotalLength(String id, Context context, long existLength, long totalLength) {
		if (mProgressView != null) {
			// Percent is 0 when the total is 0 or less; for example, 512 of 2048 bytes gives 25.
			// Updates are ignored while no progress view exists.
			int percent = totalLength > 0 ? (int) (existLength * 100 / totalLength) : 0;
			pbDownload.setProgress(percent);
			tvProgress.setText(context.getString(R.string.download_percent, percent));
		}
	}

	@Override
	public void onPending(String id) {
		if (mProgressView != null) {
			tvProgress.setText(R.string.download_pending);
		}
	}

	@Override
	public void onStart(String id) {
		setProgressColor(false);
		mCover.setIsPaused(false);
		mCover.setIsDownloading(true);
	}

	@Override
	public void onProgress(String id, long existLength, long totalLength, long speed) {
		onTotalLength(id, getContext(), existLength, totalLength);
	}

	@Override
	public void onCompleted(String id) {
		// Marks the Book completed so later clicks read it; the progress view is removed, and the
		// real cover replaces the current one if the cache yields one.
		mBook.completed = 1;
		clearOldInfo();
		Bitmap cover = mCache == null ? null : mCache.createIfNotExistByBook(mBook);
		if (cover != null) {
			mCover.setCoverBitMap(cover);
			ivCover.invalidate();
		}
	}

	@Override
	public void onCancel(String id) {
		setProgressColor(true);
		mCover.setIsDownloading(false);
		mCover.setIsPaused(true);
	}

	@Override
	public void onError(String id, Throwable error) {
		// A file that already exists is handled as a finished download; any other error leaves the
		// cell paused, as after a cancel.
		if (error instanceof FileAlreadyExistException) {
			onCompleted(id);
		} else {
			onCancel(id);
		}
	}

	@Override
	public void onClick(View v) {
		String id = String.valueOf(mBook.ssid);
		// Order matters: edit mode only toggles selection, a finished book opens, an active
		// download or pending path request is cancelled, and otherwise the download resumes.
		if (mEditMode) {
			setBookSelected(!mSelected);
			// The adapter is told the new state, so its selection set matches the check mark.
			mEventAdapter.onSelectBook(mBook, mSelected);
		} else if (mBook.completed == 1) {
			doRead();
		} else if (DownloadManager.hasTask(id) || BookDownloadManager.contains(id)) {
			doCancelDL();
		} else {
			doResumeDL();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		new AlertDialog.Builder(getContext()).setTitle(mBook.title)
				.setItems(R.array.book_operations, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positions follow R.array.book_operations: 0 read, 1 delete, 2 move, 3
						// detail, 4 send over Wi-Fi, and anything higher sends over Bluetooth,
						// with the book passed as the "book" extra.
						if (which == 0) {
							doRead();
						} else if (which == 1) {
							doDelete();
						} else if (which == 2) {
							doMoveBook();
						} else if (which == 3) {
							doShowDetail();
						} else {
							getContext().startActivity(new Intent(getContext(), which == 4 ? WifiSendActivity.class
									: BluetoothSendActivity.class).putExtra("book", mBook));
						}
					}
				}).show();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	@Override
	public BookView getOnEventView() {
		return this;
	}

	/**
	 * Each do method forwards to the event adapter and returns the matching BookOperation
	 * constant.
	 */
	@Override
	public int doRead() {
		mEventAdapter.onReadBook(mBook.ssid, this);
		return READ;
	}

	@Override
	public int doDelete() {
		mEventAdapter.onDeleteBook(mBook.ssid, this);
		return DELETE;
	}

	@Override
	public int doMoveBook() {
		mEventAdapter.onMoveBook(mBook.ssid, this);
		return MOVE;
	}

	@Override
	public int doShowDetail() {
		mEventAdapter.onShowDetail(mBook.ssid, this);
		return DETAIL;
	}

	@Override
	public int doResumeDL() {
		mEventAdapter.onReusmeDL(mBook.ssid, this);
		return RESUME_DL;
	}

	@Override
	public int doCancelDL() {
		mEventAdapter.onCancelDL(mBook.ssid, this);
		return CALCEL_DL;
	}
}
