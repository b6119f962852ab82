package com.renledex.jni;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * PhoneSleepJni drives the native algorithm (the stand-in in stubs/native) through a start,
 * samples and a stop, as AppRealtimeServer does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneSleepJniTest {

	private static final int PER_MIN = 32 * 60;

	private static Algorithm_OUT_ACT feed(PhoneSleepJni jni, int minutes, boolean moving) {
		Algorithm_IN_ACT in = new Algorithm_IN_ACT();
		Algorithm_OUT_ACT out = null;
		for (int i = 0; i < minutes * PER_MIN; i++) {
			in.Flag_Control = jni.getAppState();
			in.X_Data = moving && i % 2 == 0 ? 0.3f : 0f;
			in.Y_Data = 0f;
			in.Z_Data = 1f;
			out = jni.phoneSleep(in);
		}
		return out;
	}

	@Test
	public void startSamplesAndStop() throws Exception {
		PhoneSleepJni jni = new PhoneSleepJni();
		jni.setAppState(PhoneSleepJni.STATUS_SLEEP);
		jni.freeMemory();
		jni.initMemory();

		assertEquals(1, feed(jni, 3, true).getFlag_Sleep_Music());
		// five still minutes in a row: asleep, sleep music may stop
		assertEquals(0, feed(jni, 10, false).getFlag_Sleep_Music());

		// the night lasted 20 minutes by the clock
		Field start = PhoneSleepJni.class.getDeclaredField("startTime");
		start.setAccessible(true);
		start.setInt(jni, jni.getStartTime() - 20 * 60);
		jni.SleepOver();

		assertEquals(20, jni.SleepCountTime());
		byte[] states = jni.getSleepResult().Sleep_State;
		assertEquals(20, states.length);
		assertEquals(0, states[0]);
		assertEquals(1, states[19]);
	}

	@Test
	public void placementTestShowsMovement() {
		PhoneSleepJni jni = new PhoneSleepJni();
		jni.setAppState(PhoneSleepJni.STATUS_TEST);
		jni.initMemory();
		Algorithm_IN_ACT in = new Algorithm_IN_ACT();
		in.Flag_Control = jni.getAppState();
		in.Z_Data = 1f;
		assertEquals(0, jni.phoneSleep(in).getFlag_Placement_TestTip());
		in.X_Data = 0.5f;
		assertEquals(1, jni.phoneSleep(in).getFlag_Placement_TestTip());
	}
}
