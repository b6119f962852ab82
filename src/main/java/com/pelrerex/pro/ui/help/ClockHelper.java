package com.pelrerex.pro.ui.help;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.renledex.socket.LogUtil;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Keeps the user's smart alarm clock in the "login" preferences ("smartClock_<userId>") and on the
 * server, and schedules it with the AlarmManager. An alarm fires SmartClockReceiver: action
 * "clock_ring_<slot>" at the clock time, and for a smart clock "clock_connect_<slot>" five minutes
 * before its window opens. Slot 0 is a clock without repeat days, slots 1..7 are Monday..Sunday.
 */
public class ClockHelper {
	private static final String TAG = ClockHelper.class.getSimpleName();

	public static final String ACTION_RING = "clock_ring_";
	public static final String ACTION_CONNECT = "clock_connect_";

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static SharedPreferences getPref() {
		return SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	private static String key() {
		return "smartClock_" + GlobalInfo.userInfo.userId;
	}

	/**
	 * Uploads the clock. The callback gets 0 and the clock as the server keeps it, or -1 and null.
	 */
	public static void saveClock2Server(SmartClock clock, SleepCallBack callback) {
		new SaveClockTask(clock, callback).execute();
	}

	/**
	 * Deletes the clock on the server; locally it is gone at once and its alarms are cancelled.
	 * The id stays stored until the server confirms, so a failed delete is sent again later.
	 */
	public static void delClock(Context context, final long id, final SleepCallBack callback) {
		getPref().edit().remove(key()).putLong(key() + "_id", id).commit();
		cancelAlarm(context);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("seqid", String.valueOf(id));
				try {
					String res = HttpUtil.sendPost(WebUrlConfig.URL_DELETE_SMARTCLOCK, args);
					LogUtil.log(TAG + " delClock res:" + res);
					return res != null && new JSONObject(res).optInt("status", -1) == 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					getPref().edit().remove(key() + "_id").commit();
				}
				setConfigNeedSync(!result);
				if (callback != null) {
					callback.sleepCallBack(result ? 0 : -1, null);
				}
			}
		}.execute();
	}

	public static void saveClock2Local(SmartClock clock) {
		getPref().edit().putString(key(), clock.getJson()).putLong(key() + "_id", clock.id).commit();
	}

	/**
	 * The stored clock, or null.
	 */
	public static SmartClock getLocalClock() {
		String json = getPref().getString(key(), null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return JsonParser.parseClock(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Id of the last clock saved or deleted locally; 0 when there is none to sync.
	 */
	public static long getLocalClockId() {
		return getPref().getLong(key() + "_id", 0);
	}

	public static boolean isConfigNeedSync() {
		return getPref().getBoolean(key() + "_needSyc", false);
	}

	public static void setConfigNeedSync(boolean needSync) {
		getPref().edit().putBoolean(key() + "_needSyc", needSync).commit();
	}

	/**
	 * A clock rings when it is switched on and its time is a real time of day.
	 */
	public static boolean isValidClock(SmartClock clock, long now) {
		return clock != null && clock.enable == 1 && getNextTriggerTime(clock, now) > now;
	}

	/**
	 * Next time the clock rings after now: the next repeat day at hour:minute, or for a clock
	 * without repeat days today's time, tomorrow's once it has passed. -1 for a time that does not
	 * exist.
	 */
	private static long getNextTriggerTime(SmartClock clock, long now) {
		if (clock.hour < 0 || clock.hour > 23 || clock.minute < 0 || clock.minute > 59) {
			return -1;
		}
		long next = -1;
		for (int slot = 0; slot < 8; slot++) {
			long t = getSlotTime(clock, slot, now);
			if (t > 0 && (next < 0 || t < next)) {
				next = t;
			}
		}
		return next;
	}

	/**
	 * Time of one slot's next alarm, -1 when the clock does not use the slot.
	 */
	private static long getSlotTime(SmartClock clock, int slot, long now) {
		boolean repeat = clock.getWeekRepeat() != 0;
		if (slot == 0 ? repeat : (!repeat || clock.repeat[slot - 1] != 1)) {
			return -1;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, clock.hour);
		c.set(Calendar.MINUTE, clock.minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (slot == 0) {
			if (c.getTimeInMillis() <= now) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			return c.getTimeInMillis();
		}
		// repeat[0..5] are Monday..Saturday (Calendar 2..7), repeat[6] is Sunday (1).
		int week = slot < 7 ? slot + 1 : Calendar.SUNDAY;
		int days = (week - c.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		c.add(Calendar.DAY_OF_MONTH, days);
		if (c.getTimeInMillis() <= now) {
			c.add(Calendar.DAY_OF_MONTH, 7);
		}
		return c.getTimeInMillis();
	}

	private static PendingIntent getIntent(Context context, String action, int slot, SmartClock clock) {
		Intent intent = new Intent(context, SmartClockReceiver.class);
		intent.setAction(action + slot);
		if (clock != null) {
			intent.putExtra("clock", clock);
		}
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Replaces the scheduled alarms with those of this clock; a clock not valid now only cancels.
	 */
	public static void setAlarmClock(Context context, SmartClock clock) {
		cancelAlarm(context);
		long now = System.currentTimeMillis();
		if (!isValidClock(clock, now)) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int slot = 0; slot < 8; slot++) {
			long time = getSlotTime(clock, slot, now);
			if (time < 0) {
				continue;
			}
			LogUtil.log(TAG + " setAlarmClock slot:" + slot + ",time:" + LogUtil.DATE_FORMAT.format(new java.util.Date(time)));
			schedule(am, time, slot, getIntent(context, ACTION_RING, slot, clock));
			if (clock.isSmartClock()) {
				long connect = time - (clock.remindTimeRange + 5) * 60 * 1000L;
				if (connect <= now) {
					connect += slot == 0 ? DAY : 7 * DAY;
				}
				schedule(am, connect, slot, getIntent(context, ACTION_CONNECT, slot, clock));
			}
		}
	}

	private static void schedule(AlarmManager am, long time, int slot, PendingIntent sender) {
		if (slot == 0) {
			// Without the exact-alarm permission (Android 12+) the one-shot may come a little late.
			if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
				am.setExact(AlarmManager.RTC_WAKEUP, time, sender);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, time, sender);
			}
		} else {
			am.setRepeating(AlarmManager.RTC_WAKEUP, time, 7 * DAY, sender);
		}
	}

	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int slot = 0; slot < 8; slot++) {
			am.cancel(getIntent(context, ACTION_RING, slot, null));
			am.cancel(getIntent(context, ACTION_CONNECT, slot, null));
		}
	}

	private static class SaveClockTask extends AsyncTask<Void, Void, SmartClock> {
		private SmartClock clock;
		private SleepCallBack callback;

		public SaveClockTask(SmartClock clock, SleepCallBack callback) {
			this.clock = clock;
			this.callback = callback;
		}

		@Override
		protected SmartClock doInBackground(Void... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			try {
				JSONObject json = new JSONObject(clock.getJson());
				java.util.Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					args.put(k, json.getString(k));
				}
				args.put("lightIntensity", clock.lightRemind ? "1" : "0");
				String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_SMARTCLOCK, args);
				LogUtil.log(TAG + " saveClock res:" + res);
				if (res != null) {
					JSONObject jres = new JSONObject(res);
					if (jres.optInt("status", -1) == 0) {
						JSONObject data = jres.optJSONObject("data");
						return data == null ? clock : JsonParser.parseClock(data);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SmartClock result) {
			// The local copy is kept whatever the server answered; needSync marks a failed upload.
			saveClock2Local(result != null ? result : clock);
			setConfigNeedSync(result == null);
			if (callback != null) {
				callback.sleepCallBack(result != null ? 0 : -1, result);
			}
		}
	}
}
