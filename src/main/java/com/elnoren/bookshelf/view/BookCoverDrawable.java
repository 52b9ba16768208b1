/*
 * Paints a book cover with state overlays onto a canvas: the scaled cover bitmap first, then
 * either a half-transparent dark layer while downloading or paused or a "new" tag on page 0, and
 * last a dark foreground layer when the cover is marked as foreground. The setters for page,
 * foreground, downloading and paused call invalidateSelf, so the host redraws with the new flags.
 * A single Paint is created per draw and shared by the overlay helpers, and each helper sets its
 * own colour before use.
 */
package com.elnoren.bookshelf.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.elnoren.bookshelf.R;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.util.BitmapUtil;
import com.gartetor.util.DisplayUtil;

public class BookCoverDrawable extends Drawable {

    private final static String TAG = BookCoverDrawable.class.getSimpleName();

    private static final String TAG_NEW_BOOK = "tag_new_book";

    private int mIntrinsicHeight = 140;

    private int mIntrinsicWidth = 100;

    private boolean isPaused;

    private boolean onLastReadedShelf;
    private Bitmap mCover;

    private boolean isDownloading;

    /**
     * Context is kept for the size lookups and for decoding the tag image from resources.
     */
    public BookCoverDrawable(Context context) {
        mContext = context;
    }

    public BookCoverDrawable(Context context, boolean isOnLastReadedShelf, Bitmap cover) {
        this(context);
        onLastReadedShelf = isOnLastReadedShelf;
        mCover = cover;
    }

    public void setIsOnRecentReadedShelf(boolean isReaded) {
        onLastReadedShelf = isReaded;
    }

    /**
     * Does not invalidate; the new cover appears on the next draw.
     */
    public void setCoverBitMap(Bitmap cover) {
        this.mCover = cover;
    }

    /**
     * Order matters: later layers paint over earlier ones, so both shadows darken the cover and
     * the tag, and the foreground layer can stack on the downloading layer to give a darker
     * result.
     */
    @Override
    public void draw(Canvas canvas) {
        // The drawn area comes from DisplayUtil.dp2px for 70 by 98 and not from the intrinsic size
        // fields or the drawable bounds; every layer is drawn from the origin (0, 0).
        int mViewWidth = DisplayUtil.dp2px(mContext, 70);
        int mViewHeight = DisplayUtil.dp2px(mContext, 98);
        int mCoverWidth = mViewWidth + 0;
        int mCoverHeight = mViewHeight + 0 + 0;

        drawCover(canvas, mCoverWidth, mCoverHeight, 0, 0);

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (isDownloading || isPaused) {
            drawDownloadingShadow(canvas, 0, 0, mViewWidth, mViewHeight, mPaint);
        } else {
            drawNewBookTag(canvas, 0, 0, mPaint);
        }
        drawForegroundShadow(canvas, 0, 0, mViewWidth, mViewHeight, mPaint);
    }

    private void drawBottomOval(Canvas canvas, int startX, int width, int height,
            Paint mPaint) {
        mPaint.setColor(0xDD808080);
        canvas.drawOval(new RectF(startX, height - 8, width, height), mPaint);
    }

    /**
     * The cover is scaled again on every draw, and the scaled copy is not kept.
     */
    private void drawCover(Canvas canvas, int width, int height, int startX, int startY) {
        Bitmap tmpBm = BitmapUtil.scaleBitmap(mCover, width, height);
        if (tmpBm != null) {
            canvas.drawBitmap(tmpBm, startX, startY, null);
        } else {
            canvas.drawARGB(0, 0, 0, 0);
        }
    }

    /**
     * -1 keeps the new-book tag hidden until setCurPage(0) is called.
     */
    private int curPage = -1;

    private Context mContext;

    public void setForeground(boolean isForeground) {
        this.isFore = isForeground;
        invalidateSelf();
    }

    private boolean isFore = false;

    public void setCurPage(int curPage) {
        this.curPage = curPage;
        invalidateSelf();
    }

    /**
     * The tag image is decoded once and stored in the shared ImageCache under TAG_NEW_BOOK, so
     * later draws, including those of other covers, reuse it. A decode that returns null is still
     * put into the cache and the tag is skipped.
     */
    private void drawNewBookTag(Canvas canvas, int startX, int startY,
            Paint mPaint) {
        int tagCoverWidth;
        int tagCoverHeight;
        if (curPage == 0) {
            ImageCache imageCache = ImageCache.getInstance();
            Bitmap bitmap = imageCache.get(TAG_NEW_BOOK);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.book_new1);
                imageCache.put(TAG_NEW_BOOK, bitmap);
            }
            if (bitmap != null) {
                tagCoverWidth = bitmap.getWidth();
                tagCoverHeight = bitmap.getHeight();
                // The tag sits 20 px right of startX at its natural pixel size, and the text below
                // uses the same 20 px shift.
                Rect dst = new Rect(startX+20, startY, startX + 20 + tagCoverWidth, startY
                        + tagCoverHeight);
                canvas.drawBitmap(bitmap, null, dst, null);
            mPaint.setColor(0xFFFFFFFF);
            int textSize = DisplayUtil.sp2px(mContext, 12);
            mPaint.setTextSize(textSize);
            // Centres a glyph about one text size wide, e.g. a 60 px wide tag with 24 px text
            // gives (60 - 24) / 2 = 18 px.
            int textXOffset = (tagCoverWidth - textSize) / 2;
            // Baseline at half of 80% of the tag height plus the text size, e.g. height 50 and
            // text 24 give (40 + 24) / 2 = 32 px.
            int textYOffset = (int) ((tagCoverHeight * 0.8f + textSize) / 2);
            canvas.drawText("\u65b0", startX + 20+textXOffset, startY + textYOffset, mPaint);
            }
        }
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    private int totalPage = -1;

    /**
     * width and height are passed to Rect as right and bottom coordinates, so they equal the size
     * only when startX and startY are 0, as they are in draw.
     */
    private void drawDownloadingShadow(Canvas canvas, int startX, int startY,
            int width, int height, Paint mPaint) {
        mPaint.setColor(Color.rgb(0, 0, 0));
        // setAlpha must come after setColor, because setColor replaces the alpha along with the
        // colour; together they give 50% black.
        mPaint.setAlpha(128);
        Rect blueCover = new Rect(startX, startY, width, height);
        canvas.drawRect(blueCover, mPaint);
    }

    private void drawForegroundShadow(Canvas canvas, int startX, int startY,
            int width, int height, Paint mPaint) {
        if (isFore) {
            // The 0x80 alpha gives 50% black over the whole cover area.
            mPaint.setColor(0x80000000);
            Rect foreground = new Rect(startX, startY, width, height);
            canvas.drawRect(foreground, mPaint);
        }
    }

    private void drawTopLeftPadding(Canvas canvas, int startX, int startY,
            int setToWidth, int setToHeight, Paint mPaint) {
        // Top padding
        mPaint.setColor(0xFF9F9F9F);
        canvas.drawLine(startX - 5, startY - 6, setToWidth - 1, startY - 6,
                mPaint);
        mPaint.setColor(0xFFE7E7E7);
        canvas.drawLine(startX - 4, startY - 5, setToWidth - 2, startY - 5,
                mPaint);
        mPaint.setColor(0xFFC1C1C1);
        canvas.drawLine(startX - 3, startY - 4, setToWidth - 2, startY - 4,
                mPaint);
        mPaint.setColor(0xFFE7E7E7);
        canvas.drawLine(startX - 2, startY - 3, setToWidth - 2, startY - 3,
                mPaint);
        mPaint.setColor(0xFFC1C1C1);
        canvas.drawLine(startX - 1, startY - 2, setToWidth - 1, startY - 2,
                mPaint);
        mPaint.setColor(0xFFE7E7E7);
        canvas.drawLine(startX, startY - 1, setToWidth, startY - 1, mPaint);

        // Shadow of Top padding
        mPaint.setColor(0xFF212121);
        canvas.drawLine(startX - 5, startY - 6, startX - 5, setToHeight - 6 - 6,
                mPaint);
        canvas.drawLine(startX - 4, startY - 5, startX - 4, setToHeight - 5 - 6,
                mPaint);
        canvas.drawLine(startX - 3, startY - 4, startX - 3, setToHeight - 4 - 6,
                mPaint);
        canvas.drawLine(startX - 2, startY - 3, startX - 2, setToHeight - 3 - 6,
                mPaint);
        canvas.drawLine(startX - 1, startY - 2, startX - 1, setToHeight - 2 - 6,
                mPaint);
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
        invalidateSelf();
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setIsPaused(boolean b) {
        isPaused = b;
        invalidateSelf();
    }
}
