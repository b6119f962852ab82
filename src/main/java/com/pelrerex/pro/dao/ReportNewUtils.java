package com.pelrerex.pro.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrerex.pro.bean.Summary;

/**
 * The "new report" marks: a day, week or month report is new while the member's latest record
 * lies after the one last looked at. Weeks are kept as weekYear*100+week, months as
 * year*100+month.
 */
public class ReportNewUtils {
	private SharedPreferences sp;

	public ReportNewUtils(Context context) {
		sp = context.getSharedPreferences("ReportNew", Context.MODE_PRIVATE);
	}

	public void setLookDayReportRemark(int memberId, int startTime) {
		if (startTime > sp.getInt("day_" + memberId, 0)) {
			sp.edit().putInt("day_" + memberId, startTime).commit();
		}
	}

	/**
	 * The week (or month) date, as the week/month report lists it, has been looked at.
	 */
	public void lookOver(int memberId, int date, boolean isWeek) {
		String key = (isWeek ? "week_" : "month_") + memberId;
		if (date > sp.getInt(key, 0)) {
			sp.edit().putInt(key, date).commit();
		}
	}

	/**
	 * All of the member's reports have been looked at.
	 */
	public void lookOver(int memberId) {
		Summary last = new SummaryDao().queryLastData(memberId, false);
		if (last != null) {
			setLookDayReportRemark(memberId, last.getStartTime());
			lookOver(memberId, weekOf(last), true);
			lookOver(memberId, monthOf(last), false);
		}
	}

	public boolean judgeNew(int memberId) {
		return judgeDayNew(memberId) || judgeWeekNew(memberId) || judgeMonthNew(memberId);
	}

	public boolean judgeDayNew(int memberId) {
		Summary last = new SummaryDao().queryLastData(memberId, false);
		return last != null && last.getStartTime() > sp.getInt("day_" + memberId, 0);
	}

	public boolean judgeWeekNew(int memberId) {
		Summary last = new SummaryDao().queryLastData(memberId, false);
		return last != null && weekOf(last) > sp.getInt("week_" + memberId, 0);
	}

	public boolean judgeMonthNew(int memberId) {
		Summary last = new SummaryDao().queryLastData(memberId, false);
		return last != null && monthOf(last) > sp.getInt("month_" + memberId, 0);
	}

	private static int weekOf(Summary s) {
		return s.getWeekYear() * 100 + s.getWeek();
	}

	private static int monthOf(Summary s) {
		return s.getYear() * 100 + s.getMonth();
	}
}
