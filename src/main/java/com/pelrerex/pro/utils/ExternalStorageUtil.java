package com.pelrerex.pro.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * External storage state.
 */
public class ExternalStorageUtil {

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes on external storage. */
	public static long getSDCardFreeSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}
}
