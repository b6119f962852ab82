package com.pelrerex.pro.view.calendar;

import android.graphics.RectF;

/**
 * One day of the month grid: its day of month, the best score of the reports that began that day
 * (0 without one) and the start time, in seconds, of the day's first report.
 */
public class Cell {
	final int day;
	final RectF bound = new RectF();
	int score;
	int oneStart;

	public Cell(int day) {
		this.day = day;
	}

	public int getScore() {
		return score;
	}

	public int getOneStart() {
		return oneStart;
	}
}
