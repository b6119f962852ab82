package com.pelrerex.pro.utils;

import com.renledex.socket.LogUtil;

/**
 * Tagged log lines through LogUtil.
 */
public class SleepLog {

	public static void e(Class<?> cls, String msg) {
		e(cls.getSimpleName(), msg);
	}

	public static void e(String tag, String msg) {
		LogUtil.log(tag + " " + msg);
	}
}
