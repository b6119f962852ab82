package com.pelrerex.pro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The download button of a music row: an arrow in a ring while nothing is loaded, the ring
 * filling with the progress (0..100) once a download runs.
 */
public class DownloadButton extends View {
	private int progress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public DownloadButton(Context context) {
		this(context, null);
	}

	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = getResources().getDisplayMetrics().density;
		float size = Math.min(getWidth(), getHeight());
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		oval.set(cx - size / 2 + 2 * d, cy - size / 2 + 2 * d, cx + size / 2 - 2 * d, cy + size / 2 - 2 * d);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * d);
		// dark paint: the music rows are white
		paint.setColor(Color.argb(0x80, 0x21, 0x21, 0x21));
		canvas.drawArc(oval, 0, 360, false, paint);
		if (progress > 0) {
			paint.setColor(Color.rgb(0x29, 0xB6, 0xF6));
			canvas.drawArc(oval, -90, 3.6f * Math.min(progress, 100), false, paint);
		} else {
			// arrow down
			paint.setColor(Color.rgb(0x21, 0x21, 0x21));
			float a = size / 5;
			canvas.drawLine(cx, cy - a, cx, cy + a, paint);
			canvas.drawLine(cx - a / 2, cy + a / 2, cx, cy + a, paint);
			canvas.drawLine(cx + a / 2, cy + a / 2, cx, cy + a, paint);
		}
	}
}
