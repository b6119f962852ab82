package com.renledex.socket;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's log.
 */
public class LogUtil {
	private static final String TAG = "SleepLog";
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void showMsg(String msg) {
		Log.i(TAG, msg);
	}
}
