package com.pelrerex.pro.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.ui.SleepApplication;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * The day picker: a month grid (weeks from Sunday) whose days with a report of the current member
 * are marked; a tap on a day hands its cell to the listener. The active day is ringed.
 */
public class PopCalendarView extends View {

	public interface OnCellTouchListener {
		void onTouch(Cell cell);
	}

	private final Calendar date = Calendar.getInstance();
	private final Calendar active = Calendar.getInstance();
	private final List<Cell> cells = new ArrayList<Cell>();
	private OnCellTouchListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Cell downCell;

	public PopCalendarView(Context context) {
		this(context, null);
	}

	public PopCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCellTouchListener(OnCellTouchListener l) {
		listener = l;
	}

	public void setActiveCalendar(long millis) {
		active.setTimeInMillis(millis);
		invalidate();
	}

	/** Shows the month holding millis; with reload false the month's marks are only read if none are held yet. */
	public void setTimeInMillis(long millis, boolean reload) {
		int oldYear = date.get(Calendar.YEAR), oldMonth = date.get(Calendar.MONTH);
		date.setTimeInMillis(millis);
		if (reload || cells.isEmpty() || oldYear != date.get(Calendar.YEAR) || oldMonth != date.get(Calendar.MONTH)) {
			loadMonth();
		}
		invalidate();
	}

	public Calendar getDate() {
		return date;
	}

	private void loadMonth() {
		cells.clear();
		int year = date.get(Calendar.YEAR), month = date.get(Calendar.MONTH);
		int days = date.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 1; i <= days; i++) {
			cells.add(new Cell(i));
		}
		List<Summary> summs = new SummaryDao().getAllSummary(SleepApplication.getScreenManager().getCurrentUserMemberID());
		if (summs == null) {
			return;
		}
		Calendar c = Calendar.getInstance();
		for (Summary s : summs) {
			// the day a report began, in the time zone it was recorded in
			c.setTimeZone(new SimpleTimeZone((int) (s.getTimezone() * 3600000), "report"));
			c.setTimeInMillis(s.getStartTime() * 1000L);
			if (c.get(Calendar.YEAR) != year || c.get(Calendar.MONTH) != month) {
				continue;
			}
			Cell cell = cells.get(c.get(Calendar.DAY_OF_MONTH) - 1);
			if (cell.oneStart == 0 || s.getStartTime() < cell.oneStart) {
				cell.oneStart = s.getStartTime();
			}
			cell.score = Math.max(cell.score, s.getScore());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = resolveSize((int) (300 * getResources().getDisplayMetrics().density), widthMeasureSpec);
		setMeasuredDimension(w, resolveSize(w * 7 / 8, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cw = getWidth() / 7f, ch = getHeight() / 7f;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(ch * 0.4f);
		// dark paint: the calendar popup is white
		paint.setColor(Color.argb(0x99, 0x21, 0x21, 0x21));
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			canvas.drawText(names[Calendar.SUNDAY + i], cw * i + cw / 2, ch * 0.65f, paint);
		}
		Calendar first = (Calendar) date.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int offset = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		boolean activeMonth = active.get(Calendar.YEAR) == date.get(Calendar.YEAR)
				&& active.get(Calendar.MONTH) == date.get(Calendar.MONTH);
		for (Cell cell : cells) {
			int pos = offset + cell.day - 1;
			float left = cw * (pos % 7), top = ch * (1 + pos / 7);
			cell.bound.set(left, top, left + cw, top + ch);
			float r = Math.min(cw, ch) * 0.42f;
			if (cell.score > 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.rgb(0x29, 0xB6, 0xF6));
				canvas.drawCircle(cell.bound.centerX(), cell.bound.centerY(), r, paint);
			}
			if (activeMonth && cell.day == active.get(Calendar.DAY_OF_MONTH)) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(Color.rgb(0x21, 0x21, 0x21));
				canvas.drawCircle(cell.bound.centerX(), cell.bound.centerY(), r, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(cell.score > 0 ? Color.WHITE : Color.GRAY);
			canvas.drawText(String.valueOf(cell.day), cell.bound.centerX(), cell.bound.centerY() + ch * 0.15f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Cell cell = null;
		for (Cell c : cells) {
			if (c.bound.contains(event.getX(), event.getY())) {
				cell = c;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downCell = cell;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (cell != null && cell == downCell && listener != null) {
				listener.onTouch(cell);
			}
			downCell = null;
		}
		return true;
	}
}
