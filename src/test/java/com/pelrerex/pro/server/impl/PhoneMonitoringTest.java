package com.pelrerex.pro.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.renledex.jni.PhoneSleepJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Phone-only monitoring as SleepFragment drives it: the phone's server binds SleepHelperService,
 * starts, the accelerometer feeds the algorithm, realtime state comes back, it stops and the night
 * is analysed and stored as a report.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneMonitoringTest {

	static final int MEMBER = 11;

	/** Gives the phone an accelerometer and answers the bind of SleepHelperService. */
	public static AppDeviceServerImpi phoneServer() throws Exception {
		// a new server per test, bound to this test's service
		Field single = AppDeviceServerImpi.class.getDeclaredField("instance");
		single.setAccessible(true);
		single.set(null, null);
		SleepApplication app = SleepApplication.getScreenManager();
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		if (sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
			sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		Intent bind = new Intent(app, SleepHelperService.class);
		SleepHelperService service = Robolectric.buildService(SleepHelperService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SleepHelperService.class),
				service.onBind(bind));
		AppDeviceServerImpi server = AppDeviceServerImpi.getInstance(app);
		shadowOf(Looper.getMainLooper()).idle();
		app.setDeviceServer(server);
		return server;
	}

	/** One minute of 32 Hz samples, lying still or moving. */
	public static void feedMinute(boolean moving) {
		SleepApplication app = SleepApplication.getScreenManager();
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor acc = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 32 * 60; i++) {
			float x = moving && i % 2 == 0 ? 3f : 0f;
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
					.setValues(new float[] { x, 0f, 9.8f }).setTimestamp(i).build());
		}
	}

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		SleepApplication.getScreenManager().setCurrentUserMemberID(MEMBER);
	}

	@Test
	public void nightIsMonitoredAndSavedAsReport() throws Exception {
		final AppDeviceServerImpi server = phoneServer();
		// asleep once any realtime state says so: every 20th output also posts a sleep:0 state,
		// which may be the latest one when the looper runs
		final boolean[] asleep = new boolean[1];
		server.setRealTimesHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				asleep[0] |= String.valueOf(msg.obj).contains(",sleep:1");
			}
		});
		final int[] answers = { -1, -1 };
		server.realtimeAction(true, new SleepCallBack() {
			public void sleepCallBack(int result, Object obj) {
				answers[0] = result;
			}
		});
		assertEquals(0, answers[0]);
		assertEquals((byte) 1, server.getCollectState());

		feedMinute(true);
		// lying still: after five still minutes the realtime state says asleep
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (!asleep[0]) {
					feedMinute(false);
				}
				return asleep[0];
			}
		}));

		// the night lasted 30 minutes by the clock
		AppRealtimeServer realtimeServer = server.getAppRealTimeServer();
		Field f = AppRealtimeServer.class.getDeclaredField("sleepJni");
		f.setAccessible(true);
		PhoneSleepJni jni = (PhoneSleepJni) f.get(realtimeServer);
		Field start = PhoneSleepJni.class.getDeclaredField("startTime");
		start.setAccessible(true);
		start.setInt(jni, jni.getStartTime() - 30 * 60);

		server.realtimeAction(false, null);
		assertTrue(!realtimeServer.getCollectState());
		server.downHistory(0, 0, new SleepCallBack() {
			public void sleepCallBack(int result, Object obj) {
				answers[1] = (Integer) obj;
			}
		});
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answers[1] >= 0;
			}
		}));
		assertEquals(1, answers[1]);

		Summary query = new Summary();
		query.setMemberId(MEMBER);
		query.setStartTime(realtimeServer.getStartTime());
		DayServer.DataBean report = new DayServer().findDayData(query, false, (byte) 0, (byte) 1);
		assertNotNull(report);
		assertEquals(30, report.getSumm().getRecordCount());
		assertTrue(report.getAnaly().getDuration() > 0);
	}
}
