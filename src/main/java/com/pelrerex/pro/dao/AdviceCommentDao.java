package com.pelrerex.pro.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrerex.pro.ui.SleepApplication;

/**
 * The downloaded report comment texts (JSON read by AdviceComment.parseJson).
 */
public class AdviceCommentDao {
	private SharedPreferences sp;

	public AdviceCommentDao() {
		sp = SleepApplication.getScreenManager().getSharedPreferences("adviceComment",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored texts, "" if none.
	 */
	public String getComment() {
		return sp.getString("comment", "");
	}

	public void saveComment(String json) {
		sp.edit().putString("comment", json).commit();
	}
}
