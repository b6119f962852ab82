package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.PhoneMonitoringTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/**
 * While the phone monitors, turning the screen off opens the dark page, which turns the radios off
 * until it closes; turning the screen off again from it goes back to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenOffPageTest {

	@Test
	public void screenOffWhileMonitoringShowsDarkPage() throws Exception {
		AppHosts.use();
		AppDeviceServerImpi server = PhoneMonitoringTest.phoneServer();
		SleepApplication app = SleepApplication.getScreenManager();
		app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("appMonitorForeground", true).commit();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		bt.enable();
		ShadowLooper main = shadowOf(Looper.getMainLooper());

		server.realtimeAction(true, null);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		main.idleFor(Duration.ofMillis(600));
		Intent dark = shadowOf(app).getNextStartedActivity();
		assertEquals(NoneActivity.class.getName(), dark.getComponent().getClassName());

		ActivityController<NoneActivity> page = Robolectric.buildActivity(NoneActivity.class, dark).setup();
		assertTrue(NoneActivity.screenOff);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(bt.isEnabled());
		main.idleFor(Duration.ofMillis(3000));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(NoneActivity.ScreenOffAction, sent.get(sent.size() - 1).getAction());

		// screen off again: back to the main screen, and no second dark page
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		main.idleFor(Duration.ofMillis(600));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(page.get().isFinishing());

		page.pause().stop().destroy();
		assertTrue(wifi.isWifiEnabled());
		assertTrue(bt.isEnabled());
		main.idleFor(Duration.ofMillis(2000));
		assertFalse(NoneActivity.screenOff);
		server.realtimeAction(false, null);
	}
}
