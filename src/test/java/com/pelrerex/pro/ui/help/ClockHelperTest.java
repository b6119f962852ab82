package com.pelrerex.pro.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.pelrerex.pro.bean.SmartClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

/**
 * The smart alarm's rules: which clocks ring, and when the AlarmManager fires them.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private SmartClock clock(int hour, int minute) {
		SmartClock clock = new SmartClock();
		clock.enable = 1;
		clock.hour = (byte) hour;
		clock.minute = (byte) minute;
		return clock;
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private String action(ShadowAlarmManager.ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent().getAction();
	}

	@Test
	public void onlyAnEnabledClockAtARealTimeIsValid() {
		long now = System.currentTimeMillis();
		assertTrue(ClockHelper.isValidClock(clock(7, 30), now));
		SmartClock off = clock(7, 30);
		off.enable = 0;
		assertFalse(ClockHelper.isValidClock(off, now));
		assertFalse(ClockHelper.isValidClock(clock(24, 0), now));
		assertFalse(ClockHelper.isValidClock(clock(7, 60), now));
		assertFalse(ClockHelper.isValidClock(null, now));
	}

	@Test
	public void clockWithoutRepeatWhoseTimeHasComeRingsTomorrow() {
		Calendar c = Calendar.getInstance();
		SmartClock clock = clock(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		clock.remindTimeRange = 0;
		ClockHelper.setAlarmClock(context, clock);

		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, 1);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		assertEquals(c.getTimeInMillis(), alarms.get(0).getTriggerAtMs());
		assertEquals("clock_ring_0", action(alarms.get(0)));
	}

	@Test
	public void repeatingSmartClockRingsOnItsNextDayAndConnectsBeforeItsWindow() {
		// Repeats on the weekday three days from now only.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 3);
		day.set(Calendar.HOUR_OF_DAY, 6);
		day.set(Calendar.MINUTE, 45);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		int dow = day.get(Calendar.DAY_OF_WEEK);
		int index = dow == Calendar.SUNDAY ? 6 : dow - 2;
		SmartClock clock = clock(6, 45);
		clock.repeat[index] = 1;
		clock.remindTimeRange = 30;
		ClockHelper.setAlarmClock(context, clock);

		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		long ring = -1;
		long connect = -1;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			assertEquals(7L * 24 * 3600 * 1000, alarm.getIntervalMs());
			if (action(alarm).equals("clock_ring_" + (index + 1))) {
				ring = alarm.getTriggerAtMs();
			} else if (action(alarm).equals("clock_connect_" + (index + 1))) {
				connect = alarm.getTriggerAtMs();
			}
		}
		assertEquals(day.getTimeInMillis(), ring);
		assertEquals(day.getTimeInMillis() - 35 * 60 * 1000L, connect);
	}

	@Test
	public void switchingTheClockOffCancelsItsAlarms() {
		SmartClock clock = clock(7, 0);
		ClockHelper.setAlarmClock(context, clock);
		assertFalse(alarms().isEmpty());

		clock.enable = 0;
		ClockHelper.setAlarmClock(context, clock);
		assertTrue(alarms().isEmpty());
	}
}
