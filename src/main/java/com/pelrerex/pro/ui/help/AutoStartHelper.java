/*
 * Keeps each user's auto-start clock setting in the "login" preferences and pushes it to the
 * server with a background POST. The keys are built from the current GlobalInfo user id, so that
 * user must be set before any call. saveConfig2Server runs the request off the main thread. Then,
 * on the main thread, it always stores the local copy, marks whether a later sync is still needed,
 * and reports the outcome to the callback.
 */
package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoStartHelper {
	private static final String TAG=AutoStartHelper.class.getSimpleName();

	public static void saveConfig2Server(BaseClock autoStart, SleepCallBack callback){
		// The config and callback are captured by the task, so any later changes to autoStart
		// before onPostExecute are the ones saved locally.
		new SaveConfigTask(autoStart, callback).execute();
	}

	public static void saveConfig2Local(BaseClock autoStart){
		SharedPreferences loginPref= SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId=GlobalInfo.userInfo.userId;
		// For user 42 the key is "autoStart_42", and the value is the clock's JSON form.
		loginPref.edit().putString("autoStart_"+userId, autoStart.getJson()).commit();
	}

	public static boolean isConfigNeedSync(){
		SharedPreferences loginPref= SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId=GlobalInfo.userInfo.userId;
		// For user 42 this reads "autoStart_42_needSyc", and it is false when the key has never
		// been written.
		return loginPref.getBoolean("autoStart_"+userId+"_needSyc", false);
	}

	public static void setConfigNeedSync(boolean needSync){
		SharedPreferences loginPref= SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId=GlobalInfo.userInfo.userId;
		loginPref.edit().putBoolean("autoStart_"+userId+"_needSyc", needSync).commit();
	}

	/**
	 * Returns null when nothing is stored, the string is empty, or the JSON cannot be parsed, so
	 * callers must handle null.
	 */
	public static BaseClock getLocalConfig(){
		SharedPreferences loginPref= SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId=GlobalInfo.userInfo.userId;
		String str=loginPref.getString("autoStart_"+userId, null);
		BaseClock autoStart=null;
		try {
			if(!TextUtils.isEmpty(str)){
				autoStart=JsonParser.parseAutoStart(new JSONObject(str));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return autoStart;
	}


	private static class SaveConfigTask extends AsyncTask<Void, Void, Boolean>{

		private BaseClock autoStart;
		private SleepCallBack callback;

		public SaveConfigTask(BaseClock autoStart,
				SleepCallBack callback) {
			super();
			this.autoStart = autoStart;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			// The four fields are sent as strings: the enabled flag, the weekday repeat value from
			// getWeekRepeat(), and the hour and minute.
			args.put("flag", String.valueOf(autoStart.enable));
			args.put("weekday", String.valueOf(autoStart.getWeekRepeat()));
			args.put("hour", String.valueOf(autoStart.hour));
			args.put("minute", String.valueOf(autoStart.minute));
			try {
				String res=HttpUtil.sendPost(WebUrlConfig.URL_SET_AUTO_START_CONFIG, args);
				LogUtil.log(TAG+" setAutoStart res:"+res);
				if(res!=null){
					JSONObject json=new JSONObject(res);
					// optInt returns 0 when "status" is absent, so a JSON reply without that field
					// also counts as success.
					if(json.optInt("status")==0){
						return true;
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A null reply, a non-zero status, or any I/O or JSON failure all end up here as
			// false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The local copy is saved even when the upload failed, so the device keeps the user's
			// latest choice, and the needSync flag records that the server still lags behind.
			saveConfig2Local(autoStart);
			if(result){
				setConfigNeedSync(false);
			}else{
				setConfigNeedSync(true);
			}
			if(callback!=null){
				// Success reaches the callback as 0 and failure as -1, with no payload.
				callback.sleepCallBack(result?0:-1, null);
			}
		}

	}
}
