package com.pelrerex.pro.utils;

import java.util.HashMap;

import com.pelrerex.pro.config.WebUrlConfig;
import com.renledex.socket.LogUtil;

/**
 * Posts the phone's time zone ("timezone", seconds east of GMT, as the S-timezone header) to
 * WebUrlConfig.UploadTimeZONE off the UI thread.
 */
public class UpLoadTimeZone {

	private static final String TAG = UpLoadTimeZone.class.getSimpleName();

	public void uploadTimeZone() {
		new Thread() {
			@Override
			public void run() {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("timezone", String.valueOf((int) (TimeUtill.GetTimeZone() * 3600)));
					String res = HttpUtil.sendPost(WebUrlConfig.UploadTimeZONE, params);
					LogUtil.log(TAG + " uploadTimeZone res:" + res);
				} catch (Exception e) {
					LogUtil.log(TAG + " uploadTimeZone fail:" + e);
				}
			}
		}.start();
	}
}
