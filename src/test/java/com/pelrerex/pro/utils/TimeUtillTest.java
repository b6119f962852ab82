package com.pelrerex.pro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.TimeZone;

import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The 12/24 h and week rules of the time wheels, alarms and week reports.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeUtillTest {

	private Locale locale;
	private TimeZone zone;

	@Before
	public void setUp() {
		locale = Locale.getDefault();
		zone = TimeZone.getDefault();
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	@Test
	public void hourFormatFollowsThePhoneSetting() {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.TIME_12_24, "24");
		assertTrue(TimeUtill.HourIs24());
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.TIME_12_24, "12");
		assertFalse(TimeUtill.HourIs24());
	}

	@Test
	public void twelveHourWheelsGiveBackEveryHour() {
		assertEquals(12, TimeUtill.getHour12(0));
		assertEquals(12, TimeUtill.getHour12(12));
		assertEquals(1, TimeUtill.getHour12(13));
		// AutoStartActivity: label and AM/PM index back to the stored 24 h hour
		for (int h = 0; h < 24; h++) {
			int apm = TimeUtill.isAM(h, 0) ? 0 : 1;
			assertEquals(h, TimeUtill.getHour24((byte) TimeUtill.getHour12(h), (byte) 0, apm));
		}
		assertFalse(TimeUtill.isAM(12, 0));
	}

	@Test
	public void weeksOfNightsMatchTheWeekPages() {
		// 2015-12-20 12:00 GMT is a Sunday: week 52, the last of 2015 (Dec 27 is week 1 of 2016)
		assertArrayEquals(new short[] { 2015, 12, 52 }, TimeUtill.getSleepTimeInfo(1450612800, 0f));
		assertEquals(52, TimeUtill.GetWeeksInYear(2015));
		assertEquals(53, TimeUtill.GetWeeksInYear(2016));
		assertEquals("12/20-12/26",
				TimeUtill.getWeekInfo(RuntimeEnvironment.getApplication(), 2015, 52)[1]);
		// the same night seen from GMT+8 is already Monday, still week 52
		assertArrayEquals(new short[] { 2015, 12, 52 }, TimeUtill.getSleepTimeInfo(1450612800 + 12 * 3600, 8f));
		// 2015-12-28 lies in week 1 of 2016, the page that starts on Dec 27
		assertArrayEquals(new short[] { 2016, 12, 1 }, TimeUtill.getSleepTimeInfo(1451304000, 0f));
		assertEquals("12/27", TimeUtill.getWeekInfo(RuntimeEnvironment.getApplication(), 2016, 1)[0]);
	}
}
