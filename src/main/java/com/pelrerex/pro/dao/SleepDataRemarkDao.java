package com.pelrerex.pro.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrerex.pro.ui.SleepApplication;

/**
 * Per-member download markers (the start time of the last stored record, and the records whose
 * storing began but did not end) and the 12/24 h setting, in SharedPreferences.
 */
public class SleepDataRemarkDao {
	private static final String KEY_LAST = "lastData_";
	private static final String KEY_LOST = "lostData_";
	private static final String KEY_TIME_FORMAT = "timeFormat";
	private SharedPreferences sp;

	public SleepDataRemarkDao() {
		sp = SleepApplication.getScreenManager().getSharedPreferences("SleepDataRemark",
				Context.MODE_PRIVATE);
	}

	/**
	 * The start time of the member's latest stored record, 0 if none.
	 */
	public int getSleepData(int memberId) {
		return sp.getInt(KEY_LAST + memberId, 0);
	}

	/**
	 * Keeps the later of the stored and the given start time.
	 */
	public void saveSleepData(int startTime, int memberId) {
		if (startTime > getSleepData(memberId)) {
			sp.edit().putInt(KEY_LAST + memberId, startTime).commit();
		}
	}

	/**
	 * flag 1: storing of startTime began; 2: it ended; 3: returns the start times begun and not
	 * ended, joined by '+'. Returns the list after the change.
	 */
	public synchronized String SleepDataLost(int flag, int startTime, int memberId) {
		String key = KEY_LOST + memberId;
		String lost = sp.getString(key, "");
		String item = "+" + startTime + "+";
		if (flag == 1 && !lost.contains(item)) {
			lost = lost + item;
		} else if (flag == 2) {
			lost = lost.replace(item, "");
		}
		if (flag == 1 || flag == 2) {
			sp.edit().putString(key, lost).commit();
		}
		return lost;
	}

	/**
	 * The 12/24 h setting last sent, 0 if none.
	 */
	public int getTimeFormt() {
		return sp.getInt(KEY_TIME_FORMAT, 0);
	}

	public void setTimeFormat(int timeFormat) {
		sp.edit().putInt(KEY_TIME_FORMAT, timeFormat).commit();
	}
}
