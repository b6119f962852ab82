package com.pelrerex.pro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelrerex.pro.bean.Summary;
import com.pelrerex.steward.R;

import java.util.Calendar;
import java.util.SimpleTimeZone;

/**
 * The head of a short-sleep report: the score in a ring, the time from start to end (in the
 * report's own time zone) and the length.
 */
public class DaySummaryView extends View {
	private Summary summary;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DaySummaryView(Context context) {
		this(context, null);
	}

	public DaySummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSummary(Summary summary) {
		this.summary = summary;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (300 * d), widthMeasureSpec), resolveSize((int) (120 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (summary == null) {
			return;
		}
		float d = getResources().getDisplayMetrics().density;
		float h = getHeight();
		float r = h / 2 - 8 * d;
		float cx = 8 * d + r, cy = h / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * d);
		paint.setColor(Color.rgb(0x29, 0xB6, 0xF6));
		canvas.drawCircle(cx, cy, r, paint);
		paint.setStyle(Paint.Style.FILL);
		// dark text: the view stands on the report's white page
		paint.setColor(Color.rgb(0x21, 0x21, 0x21));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r * 0.8f);
		canvas.drawText(String.valueOf(summary.getScore()), cx, cy + r * 0.3f, paint);

		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(18 * d);
		float tx = cx + r + 16 * d;
		canvas.drawText(clock(summary.getStartTime()) + " - " + clock(summary.getEndTime()), tx, cy - 4 * d, paint);
		int minutes = summary.getDuration() / 60;
		paint.setColor(Color.argb(0xB0, 0x21, 0x21, 0x21));
		canvas.drawText(getResources().getString(R.string.view_duration, minutes / 60, minutes % 60), tx, cy + 22 * d, paint);
	}

	private String clock(int seconds) {
		Calendar c = Calendar.getInstance(new SimpleTimeZone((int) (summary.getTimezone() * 3600000), "report"));
		c.setTimeInMillis(seconds * 1000L);
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
}
