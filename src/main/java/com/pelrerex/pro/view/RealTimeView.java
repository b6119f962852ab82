package com.pelrerex.pro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

/**
 * The live waveform: the latest points, oldest at the left edge and newest at the right. Points may
 * be added from any thread. Without bound values the height follows the points shown.
 */
public class RealTimeView extends View {
	private static final int MAX_POINTS = 200;
	private final LinkedList<PointF> points = new LinkedList<PointF>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private boolean bound = false;
	private float minY, maxY;

	public RealTimeView(Context context) {
		this(context, null);
	}

	public RealTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		paint.setColor(Color.WHITE);
	}

	public void setBondValue(float min, float max) {
		minY = min;
		maxY = max;
		bound = true;
		postInvalidate();
	}

	public void setGraphLineColor(int color) {
		paint.setColor(color);
		postInvalidate();
	}

	public void add(PointF p) {
		synchronized (points) {
			points.add(p);
			if (points.size() > MAX_POINTS) {
				points.removeFirst();
			}
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (points) {
			if (points.size() < 2) {
				return;
			}
			float lo = minY, hi = maxY;
			if (!bound) {
				lo = hi = points.getFirst().y;
				for (PointF p : points) {
					lo = Math.min(lo, p.y);
					hi = Math.max(hi, p.y);
				}
			}
			float x0 = points.getFirst().x;
			float xr = points.getLast().x - x0;
			float yr = hi - lo;
			float w = getWidth(), h = getHeight();
			path.reset();
			boolean first = true;
			for (PointF p : points) {
				float x = xr == 0 ? 0 : (p.x - x0) / xr * w;
				float f = yr == 0 ? 0.5f : (Math.max(lo, Math.min(hi, p.y)) - lo) / yr;
				float y = h - f * h;
				if (first) {
					path.moveTo(x, y);
					first = false;
				} else {
					path.lineTo(x, y);
				}
			}
		}
		canvas.drawPath(path, paint);
	}
}
