package com.pelrerex.pro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress, the percentage written inside.
 */
public class CircleProgressBar extends View {
	private int max = 100;
	private int progress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMax() {
		return max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = getResources().getDisplayMetrics().density * 6;
		float size = Math.min(getWidth(), getHeight());
		oval.set(stroke, stroke, size - stroke, size - stroke);
		oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		// dark paint: the screens holding the ring are white
		paint.setColor(Color.argb(0x40, 0x21, 0x21, 0x21));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x29, 0xB6, 0xF6));
		canvas.drawArc(oval, -90, 360f * getProgress() / max, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0x21, 0x21, 0x21));
		paint.setTextAlign(Paint.Align.CENTER);
		// in the ring's lower part: the layouts put the device icon over its centre
		paint.setTextSize(size / 7);
		canvas.drawText(getProgress() * 100 / max + "%", oval.centerX(), oval.centerY() + size * 3 / 8, paint);
	}
}
