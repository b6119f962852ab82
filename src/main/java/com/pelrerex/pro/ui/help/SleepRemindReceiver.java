/*
 * Shows the sleep-reminder notification when a reminder alarm fires. It formats the reminder time
 * carried in the intent for the device's 12- or 24-hour setting. It picks which screen a tap
 * should open from the stored login state and from whether the app and its alarm screen are
 * running. It then posts a custom-layout notification under id 1 that opens that screen.
 */
package com.pelrerex.pro.ui.help;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.ui.AlarmActivity;
import com.pelrerex.pro.ui.Login1Activity;
import com.pelrerex.pro.ui.Login2Activity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SleepRemindReceiver extends BroadcastReceiver {

	private String TAG = SleepRemindReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager noticeManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String action = intent.getAction();
		// The extras are read as bytes, and both fall back to 0 (00:00) when absent.
		byte hour = intent.getByteExtra("hour", (byte) 0);
		byte minute = intent.getByteExtra("minute", (byte) 0);
		Calendar calendar = Calendar.getInstance();
		// Current system time, used only in the log line below.
		String stime = StringUtil.DF_2.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + StringUtil.DF_2.format(calendar.get(Calendar.MINUTE));
		String utime = "";
		if (DateFormat.is24HourFormat(context)) {
			utime = StringUtil.DF_2.format(hour) + ":" + StringUtil.DF_2.format(minute);
		} else {
			// In 12-hour mode the AM/PM label goes before the time for Simplified Chinese and
			// after it otherwise, with the hour from TimeUtill.getHour12.
			boolean isAM = TimeUtill.isAM(hour, minute);
			String tt = "";
			if (isAM) {
				tt = context.getString(R.string.am);
			} else {
				tt = context.getString(R.string.pm);
			}
			if (SleepUtil.isSimpleChinese(context)) {
				utime = tt + " " + TimeUtill.getHour12(hour) + ":" + StringUtil.DF_2.format(minute);
			} else {
				utime = TimeUtill.getHour12(hour) + ":" + StringUtil.DF_2.format(minute) + " " + tt;
			}
		}

		String title = context.getString(R.string.notify_sleep_remind_title);
		String message = context.getString(R.string.notify_sleep_remind_msg, utime);

		LogUtil.log(TAG + " onReceive---------" + "systime:" + stime + ",utime:" + utime + ",action:" + action);

		Notification.Builder notification = new Notification.Builder(context);
		notification.setContentTitle(title);
		notification.setContentText(message);
		notification.setSmallIcon(R.drawable.ic_launcher);

		Intent intent2 = null;
		Intent notifyIntent = null;
		SharedPreferences pref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		// autoLogin defaults to true, so a missing key together with a stored account and password
		// counts as logged in.
		boolean isAutoLogin = pref.getBoolean("autoLogin", true);
		String account = pref.getString("account", "");
		String password = pref.getString("password", "");
		// Tap target: if logged in and the app is running, it goes to AlarmActivity when that is
		// running, else MainActivity. If logged in but the app is not running, it goes to
		// Login2Activity. Everyone else goes to Login1Activity.
		if (isAutoLogin && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			boolean isRunApp = SleepUtil.isAppRunning(context);
			if (isRunApp) {
				boolean isRunAlarm = SleepUtil.isActivityRunning(context, AlarmActivity.class.getName());
				if (isRunAlarm) {
					LogUtil.log(TAG + " login alarm run------------");
					intent2 = new Intent(context, AlarmActivity.class);
				} else {
					LogUtil.log(TAG + " login run------------");
					intent2 = new Intent(context, MainActivity.class);
				}
			} else {
				intent2 = new Intent(context, Login2Activity.class);
				LogUtil.log(TAG + " login not run------------");
			}
		} else {
			LogUtil.log(TAG + " not login ------------");
			intent2 = new Intent(context, Login1Activity.class);
		}
		notifyIntent = intent2;
		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP clears
		// activities above an existing instance of the target.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notifyIntent.putExtra("from", "sleepRemind");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and
		// replaces its extras each time.
		PendingIntent intent1 = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews view_custom = new RemoteViews(context.getPackageName(), R.layout.view_custom);
		view_custom.setImageViewResource(R.id.custom_icon, R.drawable.ic_launcher);
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		String time = format.format(date);
		view_custom.setTextViewText(R.id.tv_custom_time, time);
		view_custom.setTextViewText(R.id.tv_custom_title, title);
		view_custom.setTextViewText(R.id.tv_custom_content, message);
		view_custom.setOnClickPendingIntent(R.id.remote_container, intent1);
		Notification mNotification = null;
		Notification.Builder mNotifyBuilder = new Notification.Builder(context);
		mNotifyBuilder.setContent(view_custom);
		mNotifyBuilder.setContentTitle(title);
		mNotifyBuilder.setContentText(message);
		mNotifyBuilder.setSmallIcon(R.drawable.ic_launcher);
		mNotifyBuilder.setContentIntent(intent1);
		mNotifyBuilder.setWhen(System.currentTimeMillis());
		mNotifyBuilder.setAutoCancel(true);
		mNotifyBuilder.setDefaults(Notification.DEFAULT_SOUND);
		mNotification = mNotifyBuilder.build();
		// The same custom view serves the expanded form, so the notification looks alike collapsed
		// and expanded.
		mNotification.bigContentView = view_custom;
		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id of 1 means each new reminder replaces the previous one rather than adding
		// another.
		mNotifyManager.notify(1, mNotification);
	}
}
