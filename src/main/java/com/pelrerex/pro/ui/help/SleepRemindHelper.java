/*
 * Stores a sleep-reminder setting per user and schedules system alarms that fire
 * SleepRemindReceiver. saveConfig2Server posts the setting on a background task. When that task
 * finishes, the setting is written to local preferences and the need-sync flag records whether the
 * server accepted it. Local values live in the "login" preferences under keys containing
 * GlobalInfo.userInfo.userId, so every preference method acts on the user logged in at call time.
 * setRemind cancels earlier reminder alarms before scheduling one-shot or weekly ones.
 */
package com.pelrerex.pro.ui.help;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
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
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepRemindHelper {
	private final static String TAG = SleepRemindHelper.class.getSimpleName();

	public static void saveConfig2Server(BaseClock sleepRemind, SleepCallBack callback) {
		new SaveConfigTask(sleepRemind, callback).execute();
	}

	/**
	 * commit writes synchronously, and an existing value for this user is overwritten.
	 */
	public static void saveConfig2Local(BaseClock sleepRemind) {
		SharedPreferences pref = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		pref.edit().putString("sleepRemind_" + userId, sleepRemind.getJson()).commit();
	}

	/**
	 * False when this user's flag was never written.
	 */
	public static boolean isConfigNeedSync() {
		SharedPreferences pref = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		return pref.getBoolean("sleepRemind_" + userId + "_needSyc", false);
	}

	public static void setConfigNeedSync(boolean needSync) {
		SharedPreferences pref = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		pref.edit().putBoolean("sleepRemind_" + userId + "_needSyc", needSync).commit();
	}

	/**
	 * Returns null when nothing is stored, the string is empty or it is not valid JSON; parse
	 * errors are printed and swallowed.
	 */
	public static BaseClock getLocalConfig() {
		SharedPreferences pref = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		String json = pref.getString("sleepRemind_" + userId, null);
		BaseClock sleepRemind = null;
		try {
			if (!TextUtils.isEmpty(json)) {
				sleepRemind = JsonParser.parseSleepRemind(new JSONObject(json));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sleepRemind;
	}

	/**
	 * Actions sleepRemind_0 (one-shot) and sleepRemind_1 to sleepRemind_7 (weekdays) share request
	 * code 0, so the action alone tells these PendingIntents apart.
	 */
	public static void setRemind(Context context, BaseClock remind) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent;
		PendingIntent sender;
		// All eight are cancelled first, so disabling the reminder or dropping a weekday leaves no
		// stale alarm; extras are ignored when PendingIntents are matched.
		for (int i = 0; i < 8; i++) {
			intent = new Intent(context, SleepRemindReceiver.class);
			intent.setAction("sleepRemind_" + i);
			sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sender);
		}
		if (remind.enable == 1) {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int date = calendar.get(Calendar.DAY_OF_MONTH);
			if (remind.getWeekRepeat() > 0) {
				long weekInterval = 1000L * 60 * 60 * 24 * 7;
				Calendar calendar2;
				int week;
				for (int i = 0; i < 7; i++) {
					if (remind.repeat[i] == (byte) 1) {
						calendar2 = Calendar.getInstance();
						calendar2.set(year, month, date, remind.hour, remind.minute, 0);
						// Index 0 is Monday: i=0 gives DAY_OF_WEEK 2, i=5 gives 7 (Saturday), and
						// i=6 wraps to 1 (Sunday).
						week = i < 6 ? (i + 2) : 1;
						calendar2.set(Calendar.DAY_OF_WEEK, week);
						// Setting DAY_OF_WEEK stays in the calendar's current week, so the date
						// can fall before today; a time not in the future moves one week on so the
						// first trigger is ahead of now.
						if (calendar2.getTimeInMillis() <= System.currentTimeMillis()) {
							calendar2.add(Calendar.DAY_OF_MONTH, 7);
						}
						intent = new Intent(context, SleepRemindReceiver.class);
						intent.putExtra("hour", remind.hour);
						intent.putExtra("minute", remind.minute);
						// Using i + 1 keeps the weekday actions off sleepRemind_0, which the
						// one-shot alarm uses.
						intent.setAction("sleepRemind_" + (i + 1));
						sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						if (android.os.Build.VERSION.SDK_INT >= 19) {
							am.setRepeating(AlarmManager.RTC_WAKEUP,// AlarmManager.RTC_WAKEUP
							calendar2.getTimeInMillis(), weekInterval, sender);
						} else {
							am.setRepeating(AlarmManager.RTC_WAKEUP,// AlarmManager.RTC_WAKEUP
							calendar2.getTimeInMillis(), weekInterval, sender);
						}
					}
				}
			} else {
				Calendar calendar2 = Calendar.getInstance();
				calendar2.set(year, month, date, remind.hour, remind.minute, 0);
				// Example: at 23:30 a 22:00 reminder has already passed, so it is set for 22:00
				// tomorrow.
				if (calendar2.getTimeInMillis() <= System.currentTimeMillis()) {
					calendar2.add(Calendar.DAY_OF_MONTH, 1);
				}
				intent = new Intent(context, SleepRemindReceiver.class);
				intent.putExtra("hour", remind.hour);
				intent.putExtra("minute", remind.minute);
				intent.setAction("sleepRemind_0");
				sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				// setExact is used because from API 19 a plain set may be delayed by the system.
				if (android.os.Build.VERSION.SDK_INT >= 19) {
					am.setExact(AlarmManager.RTC_WAKEUP,// AlarmManager.RTC_WAKEUP
							calendar2.getTimeInMillis(), sender);
				} else {
					am.set(AlarmManager.RTC_WAKEUP,// AlarmManager.RTC_WAKEUP
							calendar2.getTimeInMillis(), sender);
				}
			}
		}
	}

	private static class SaveConfigTask extends AsyncTask<Void, Void, Boolean> {
		private BaseClock sleepRemind;
		private SleepCallBack callback;

		public SaveConfigTask(BaseClock sleepRemind, SleepCallBack callback) {
			this.sleepRemind = sleepRemind;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("flag", String.valueOf(sleepRemind.enable));
			args.put("weekday", String.valueOf(sleepRemind.getWeekRepeat()));
			args.put("hour", String.valueOf(sleepRemind.hour));
			args.put("minute", String.valueOf(sleepRemind.minute));

			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_SET_SLEEP_REMIND_CONFIG, args);
				LogUtil.log(TAG + " setSleepRemind res:" + res + ",repeat:" + sleepRemind.getWeekRepeat());
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					// optInt gives 0 when status is missing, so a non-null JSON reply without
					// another status counts as success; any caught exception falls through to
					// false.
					if (status == 0) {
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
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Saved locally whatever the outcome, so the local copy holds the latest choice even
			// when the upload fails.
			SleepRemindHelper.saveConfig2Local(sleepRemind);
			if (result) {
				SleepRemindHelper.setConfigNeedSync(false);
			} else {
				SleepRemindHelper.setConfigNeedSync(true);
			}
			if (callback != null) {
				// Code 0 means accepted and -1 means not; the data argument is always null.
				callback.sleepCallBack(result ? 0 : -1, null);
			}
		}

	}
}
