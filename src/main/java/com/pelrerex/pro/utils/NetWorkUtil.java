package com.pelrerex.pro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state; the checks NetUtils already has are used from there.
 */
public class NetWorkUtil {

	public static boolean isNetworkConnected(Context context) {
		return NetUtils.isNetworkConnected(context);
	}

	public static boolean isWifiConnected(Context context) {
		return NetUtils.isWifiConnected(context);
	}

	/** Whether mobile data is the connected network. */
	public static boolean is3GConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	public static void setMobileData(Context context, boolean enable) {
		NetUtils.setMobileData(context, enable);
	}
}
