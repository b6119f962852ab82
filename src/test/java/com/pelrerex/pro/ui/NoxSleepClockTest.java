package com.pelrerex.pro.ui;

import static org.junit.Assert.assertTrue;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Job 30: the Nox sleep clock is switched on and saved to the Nox through the device cloud. */
@RunWith(RobolectricTestRunner.class)
public class NoxSleepClockTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	@Test
	public void sleepClockIsSavedToTheNox() throws Exception {
		DeviceAccount.login("clock", "2", "NOX00000000030");
		DeviceAccount.connect();
		final ClockSleepActivity a = Robolectric.buildActivity(ClockSleepActivity.class).setup().get();
		a.findViewById(R.id.sb_switch_clock_sleep).performClick();
		a.findViewById(R.id.iv_right).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}));
		assertTrue(GlobalInfo.userInfo.noxClockSleep.isClockSleep);
	}
}
