package com.elnoren.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Part of the rendering stand-ins: draws a plain page, a blank sheet with a label (the page
 * number) in the middle, in the day or night colours.
 */
public class PlainPage {

	public static Bitmap draw(int width, int height, String label, boolean night) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(night ? 0xff101010 : Color.WHITE);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(night ? 0xff787878 : Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.max(12, width / 10));
		canvas.drawText(label, width / 2, height / 2, paint);
		return bitmap;
	}
}
