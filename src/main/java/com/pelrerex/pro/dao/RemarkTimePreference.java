package com.pelrerex.pro.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-member resume times of the remark download, and whether the last session was collecting.
 */
public class RemarkTimePreference {
	private SharedPreferences sp;

	public RemarkTimePreference(Context context) {
		sp = context.getSharedPreferences("RemarkTime", Context.MODE_PRIVATE);
	}

	public int getInt(String key, int memberId) {
		return sp.getInt(key + "_" + memberId, 0);
	}

	public void setInt(String key, int value, int memberId) {
		sp.edit().putInt(key + "_" + memberId, value).commit();
	}

	public boolean getLastSleepState() {
		return sp.getBoolean("lastSleepState", false);
	}

	public void saveLastSleepState(boolean collecting) {
		sp.edit().putBoolean("lastSleepState", collecting).commit();
	}
}
