/*
 * Uses the first clock in GlobalInfo.clocks to decide whether the current local time lies in the
 * reminder window before the alarm, and whether a device reconnect should be attempted. init must
 * run first. It sets alarmTime (seconds after midnight) and alarmRange (seconds). Until then both
 * stay -1, and both checks return false. connTimeCome counts its positive answers and stops after
 * five, until init resets the counter.
 */
package com.pelrerex.pro.utils;

import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.SleepApplication;

import java.util.Calendar;

public class AlarmUtil {

	private int alarmTime = -1;
	private short alarmRange = -1;
	private int connRetryTime;// 连接尝试次数
	private SmartClock clock;

	public AlarmUtil() {
	}

	public void init() {
		if (GlobalInfo.clocks.size() > 0) {
			clock = GlobalInfo.clocks.get(0);
			if (clock.enable == 1) {
				// For example, 07:30 gives 7*3600 + 30*60 = 27000 seconds, and a remindTimeRange
				// of 30 minutes gives 1800 seconds.
				alarmTime = clock.hour * 3600 + clock.minute * 60;
				alarmRange = (short) (clock.remindTimeRange * 60);
			}
		}
		connRetryTime = 0;
	}

	/**
	 * 开始设置或取消时
	 * 
	 * @param begin
	 *            true开始,false取消
	 */
	public void beginSleep(boolean begin) {
		if (begin) {
			int delay = GlobalInfo.sleepConfig.continueTime;
		}
	}

	public short getAlarmRangeTime() {
		return alarmRange;
	}

	/**
	 * 当前是否处于闹钟时间范围
	 * 
	 * @return
	 */
	public boolean alarmTime() {
		if (GlobalInfo.clocks.size() > 0) {
			clock = GlobalInfo.clocks.get(0);
		} else {
			clock = null;
		}
		// The clock is refreshed on each call, but alarmTime and alarmRange change only when init
		// runs again.
		if (alarmTime < 0 || null == clock || clock.enable == 0) {
			return false;
		}
		Calendar c = TimeUtill.getCalendar(TimeUtill.LOCAL_ZONE);
		// DAY_OF_WEEK gives Sunday 1 through Saturday 7. After the shift, Monday is 1 and Sunday
		// becomes 7, so repeat[0] is Monday and repeat[6] is Sunday.
		int week = c.get(Calendar.DAY_OF_WEEK) - 1; //获得星期天为1,周一到周六为2-7;
		if (week == 0) {
			week = 7;
		}
		if (clock.repeat[week - 1] == 1) {
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// Seconds are ignored, so the comparison works at minute resolution.
			int currtime = hour * 3600 + minute * 60;
			int dtime = alarmTime - currtime;

			// For example, with alarm 27000 and range 1800, at 07:10 (25800) dtime is 1200, which
			// gives true. At 07:31, dtime is negative, which gives false.
			return dtime >= 0 && dtime <= alarmRange;
		}
		return false;
	}

	/**
	 * 判断是否为闹钟连接时间
	 * 
	 * @return
	 */
	public boolean connTimeCome() {
		if (alarmTime < 0 || null == clock || clock.enable == 0) {
			return false;
		}
		Calendar c = TimeUtill.getCalendar(TimeUtill.LOCAL_ZONE);
		int week = c.get(Calendar.DAY_OF_WEEK) - 1; //获得星期天为1,周一到周六为2-7;
		if (week == 0) {
			week = 7;
		}
		if (clock.repeat[week - 1] == 1) {
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int currtime = hour * 3600 + minute * 60;
			int dtime = alarmTime - currtime;

			// The window starts 300 seconds earlier than the reminder window. It excludes the
			// alarm minute itself, where dtime is 0, and it closes after five counted attempts.
			boolean result = dtime > 0 && dtime <= alarmRange + 300 && connRetryTime < 5;
			if (result) {
				DeviceServer ds = SleepApplication.getScreenManager().getDeviceServer();
				// Only an OnlyNoxServer that is neither connected nor connecting counts as needing
				// a reconnect. Each true result uses up one of the five attempts.
				if (ds instanceof OnlyNoxServer) {
					if (ds.getbConnState() != DeviceServer.ConnState_Success 
							&& ds.getbConnState() != DeviceServer.Connecting) {
						++connRetryTime;
						return true;
					}
				}
			}
			
		}
		return false;
	}
}
