/*
 * Handles a smart-clock alarm when it fires, but only while SleepUtil.isBindNox() is false.
 * Actions starting with clock_connect_ are passed on to SleepHelperService with their action and
 * all extras, and only when the app is running and Bluetooth is on. Any other action opens
 * AlarmActivity with the clock taken from the intent.
 */
package com.pelrerex.pro.ui.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.ui.AlarmActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.BluetoothUtil;
import com.pelrerex.pro.utils.SleepUtil;

/**
 * 闹钟到时处理类
 */
public class SmartClockReceiver extends BroadcastReceiver {

	private static final String TAG = SmartClockReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SmartClock clock = (SmartClock) intent.getSerializableExtra("clock");
		boolean isBindNox = SleepUtil.isBindNox();
		if (!isBindNox) {

			// Both checks return early with a log line, so the service is not started when the app
			// has been killed or Bluetooth is off.
			if (action.startsWith("clock_connect_")) {
				boolean appRun = SleepUtil.isAppRunning(context);
				if (!appRun) {
					LogUtil.log(TAG + " clock_connect------------app kill");
					return;
				}

				boolean btOpen = BluetoothUtil.isBluetoothOpen(context);
				if (!btOpen) {
					LogUtil.log(TAG + " clock_connect------------bt not open");
					return;
				}

				AppDeviceServerImpi appDeviceServerImpi = (AppDeviceServerImpi) SleepApplication.getScreenManager().getDeviceServer();
				boolean isRunService = appDeviceServerImpi instanceof AppDeviceServerImpi;
				Intent intent2 = new Intent(context, SleepHelperService.class);
				intent2.setAction(action);
				intent2.putExtras(intent.getExtras());
				context.startService(intent2);
			} else {
				Intent intent2 = new Intent(context, AlarmActivity.class);
				// NEW_TASK is required to start an activity from a receiver; CLEAR_TOP clears
				// activities above an existing AlarmActivity.
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.putExtra("clock", clock);
				context.startActivity(intent2);
			}
		}
	}

}
