/*
 * Asks the server for the latest version on a background AsyncTask and reports the result through
 * a SleepCallBack on the main thread. The code is 0 when JsonParser.parseDeviceVersionInfo returns
 * true and 0x100 otherwise, always with an empty message.
 */
package com.pelrerex.pro.utils;

import android.os.AsyncTask;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;

import java.util.HashMap;
import java.util.Map;

public class CheckUpdateUtil {

	private static final String TAG = CheckUpdateUtil.class.getSimpleName();
	
	public static void checkUpdateAsync(SleepCallBack cb) {
		new CheckUpdateTask(cb).execute();
	}
	
	/**
	 * 获取最新版本信息
	 * 
	 * @return
	 */
	private static boolean checkUpdate() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("lang", GlobalInfo.language);// 中文:zh;英文：en
		params.put("platform", "1");
		// Sends the version code cast to int, together with platform "1" and the configured app
		// status.
		params.put("appVer", String.valueOf((int) GlobalInfo.appVerInfo.curVerCode));
		params.put("status", String.valueOf(SleepConfig.APP_STATUS));
		boolean state = false;
        try {
            String res = HttpUtil.sendPost(WebUrlConfig.URL_CHECK_UPDATE, params);            
            state = JsonParser.parseDeviceVersionInfo(res);
            LogUtil.log(TAG + " checkUpdate res:" + res + ",b:" + state);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return state;
	}
	
	private static final class CheckUpdateTask extends AsyncTask<Void, Void, Boolean> {
		private SleepCallBack cb;
		CheckUpdateTask(SleepCallBack cb) {
			this.cb = cb;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return checkUpdate();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null callback means the result is computed but not delivered.
			if(cb != null) {
				cb.sleepCallBack(result ? 0 : 0x100, "");
			}
		}		
	}
}
