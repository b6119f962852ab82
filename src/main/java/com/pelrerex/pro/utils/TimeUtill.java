package com.pelrerex.pro.utils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import android.content.Context;

import com.pelrerex.pro.ui.SleepApplication;

/**
 * Time helpers. A time zone is a float of hours; -100 stands for the phone's own zone.
 * Weeks are keyed year*100+WEEK_OF_YEAR of the default Calendar, the year being the week's own.
 */
public class TimeUtill {

	public static final float LOCAL_ZONE = -100;

	/** The phone's standard offset from GMT in hours (DST not included; see getDst). */
	public static float GetTimeZone() {
		return TimeZone.getDefault().getRawOffset() / 3600000f;
	}

	/**
	 * The DST offset in ms to add to a time shown with a stored zone: the phone's current DST
	 * offset, or 0 for -100, whose calendar applies DST itself.
	 */
	public static long getDst(float timezone) {
		if (timezone == LOCAL_ZONE) {
			return 0;
		}
		TimeZone tz = TimeZone.getDefault();
		return tz.inDaylightTime(new Date()) ? tz.getDSTSavings() : 0;
	}

	/** A calendar at now in the given zone (hours), or the phone's zone for -100. */
	public static Calendar getCalendar(float timezone) {
		if (timezone == LOCAL_ZONE) {
			return Calendar.getInstance();
		}
		return Calendar.getInstance(new SimpleTimeZone((int) (timezone * 3600000), "GMT"));
	}

	/** Whether the phone shows times in 24 h (its 12/24 h setting). */
	public static boolean HourIs24() {
		return android.text.format.DateFormat.is24HourFormat(SleepApplication.getScreenManager());
	}

	public static boolean isAM(int hour, int minute) {
		return hour < 12;
	}

	/** 0..23 to the 12 h clock: 0 and 12 become 12. */
	public static int getHour12(int hour) {
		int h = hour % 12;
		return h == 0 ? 12 : h;
	}

	/** A 12 h hour (1..12) with apm 0 = AM, 1 = PM back to 0..23. */
	public static byte getHour24(byte hour12, byte minute, int apm) {
		int h = hour12 % 12;
		if (apm == 1) {
			h += 12;
		}
		return (byte) h;
	}

	public static int getCurrentTimeInt() {
		return Millis2Second(System.currentTimeMillis());
	}

	public static int Millis2Second(long millis) {
		return (int) (millis / 1000);
	}

	public static long second2Millis(int second) {
		return second * 1000L;
	}

	/** Seconds as "yyyy-MM-dd HH:mm:ss" in the phone's zone, for logs. */
	public static String formatDate(int second) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(second2Millis(second)));
	}

	/** The date of a time in seconds, in the given zone, in the phone's medium date form. */
	public static String getDayInfoBySecond(int second, float timezone) {
		Calendar c = getCalendar(timezone);
		c.setTimeInMillis(second2Millis(second));
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		df.setTimeZone(c.getTimeZone());
		return df.format(c.getTime());
	}

	/** The time moved by months in the given zone; Calendar keeps the wall-clock time. */
	public static long MonthAdd(long millis, int months, int timezone, int dstOffset) {
		Calendar c = getCalendar(timezone);
		c.setTimeInMillis(millis);
		c.add(Calendar.MONTH, months);
		return c.getTimeInMillis();
	}

	/** The name of month 0..11 in the phone's language. */
	public static String getMonthName(Context context, int month) {
		return new DateFormatSymbols(context.getResources().getConfiguration().locale).getMonths()[month];
	}

	/** The number of weeks in the year (52 or 53). */
	public static int GetWeeksInYear(int year) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, Calendar.JULY);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getActualMaximum(Calendar.WEEK_OF_YEAR);
	}

	/** The current week as year*100+week in the given zone. */
	public static int CurrentWeek(float timezone) {
		return getWeekKey(getCalendar(timezone));
	}

	/** year*100+week of a calendar's day; a week that crosses New Year belongs to one year. */
	public static int getWeekKey(Calendar c) {
		int year = c.get(Calendar.YEAR);
		int week = c.get(Calendar.WEEK_OF_YEAR);
		if (c.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1) {
			year++;
		} else if (c.get(Calendar.MONTH) == Calendar.JANUARY && week > 50) {
			year--;
		}
		return year * 100 + week;
	}

	/** {week's year, month 1..12, week} of a start time in seconds in the given zone. */
	public static short[] getSleepTimeInfo(int startTime, float timezone) {
		Calendar c = getCalendar(timezone);
		c.setTimeInMillis(second2Millis(startTime));
		int week = getWeekKey(c);
		return new short[] { (short) (week / 100), (short) (c.get(Calendar.MONTH) + 1), (short) (week % 100) };
	}

	/** {first day, "first day-last day", last day} of the week, days as "MM/dd". */
	public static String[] getWeekInfo(Context context, int year, int week) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.WEEK_OF_YEAR, week);
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		SimpleDateFormat df = new SimpleDateFormat("MM/dd");
		String first = df.format(c.getTime());
		c.add(Calendar.DAY_OF_MONTH, 6);
		String last = df.format(c.getTime());
		return new String[] { first, first + "-" + last, last };
	}
}
