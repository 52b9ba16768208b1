/*
 * Records a freehand stroke as an ordered list of points and draws it as one connected path. It
 * also converts the stroke to and from a space-separated "x,y" text form.
 */
package com.elnoren.reader.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * 自由线：依次连接的点
 */
public class LiberalLine {
	private final List<PointF> mPoints = new ArrayList<PointF>();

	public List<PointF> getmPoints() {
		return mPoints;
	}

	public void addPoint(float x, float y) {
		mPoints.add(new PointF(x, y));
	}

	/** 以 zoom 倍画出各点的连线 */
	public void drawPoints2(Canvas canvas, Paint paint, List<PointF> points, float zoom) {
		// With fewer than two points there is no segment, so nothing is drawn.
		if (points.size() < 2) {
			return;
		}
		Path path = new Path();
		// Draws the given list, not mPoints. Each coordinate is multiplied by zoom, so at zoom 2
		// the point (3,4) is drawn at (6,8).
		path.moveTo(points.get(0).x * zoom, points.get(0).y * zoom);
		for (int i = 1; i < points.size(); i++) {
			path.lineTo(points.get(i).x * zoom, points.get(i).y * zoom);
		}
		canvas.drawPath(path, paint);
	}

	/** 存入笔记文件的形式："x,y x,y ..." */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (PointF p : mPoints) {
			// Every point is followed by a space, and trim removes the trailing one.
			sb.append(p.x).append(',').append(p.y).append(' ');
		}
		return sb.toString().trim();
	}

	public static LiberalLine parse(String points) {
		LiberalLine line = new LiberalLine();
		// Points are split on runs of whitespace. A token without exactly two comma parts is
		// skipped, but a non-numeric part makes parseFloat throw.
		for (String p : points.trim().split("\\s+")) {
			String[] xy = p.split(",");
			if (xy.length == 2) {
				line.addPoint(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			}
		}
		return line;
	}
}
