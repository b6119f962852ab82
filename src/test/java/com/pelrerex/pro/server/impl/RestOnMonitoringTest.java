package com.pelrerex.pro.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Monitoring with a RestOn over Bluetooth, as far as Robolectric's Bluetooth goes: with Bluetooth
 * off the link is refused at once; with it on the RestOn is searched for, and when no RestOn
 * answers nor a known address is saved, the link fails.
 */
@RunWith(RobolectricTestRunner.class)
public class RestOnMonitoringTest {

	@After
	public void tearDown() throws Exception {
		GlobalInfo.userInfo.bleDevice = null;
		dropBleHelper();
	}

	/** The next getInstance makes a new Bluetooth helper, on the running test's adapter. */
	private static void dropBleHelper() throws Exception {
		Field single = BleHelper.class.getDeclaredField("instance");
		single.setAccessible(true);
		single.set(null, null);
	}

	/** The device server of a logged-in user with a bound RestOn, on a new Bluetooth helper. */
	private static DeviceServer restOnServer() throws Exception {
		AppHosts.use();
		PhoneMonitoringTest.phoneServer();
		dropBleHelper();
		// a logged-in user: device link states are kept only then
		GlobalInfo.userInfo.userId = 11;
		GlobalInfo.userInfo.nox = null;
		GlobalInfo.userInfo.bleDevice = new BleDevice();
		GlobalInfo.userInfo.bleDevice.deviceType = 1;
		GlobalInfo.userInfo.bleDevice.deviceName = "RestOn-Z1";
		LoginHelper.initDeviceServer();
		return SleepApplication.getScreenManager().getDeviceServer();
	}

	@Test
	public void restOnLinkNeedsBluetoothAndTheDevice() throws Exception {
		final DeviceServer server = restOnServer();
		assertTrue(server instanceof OnlyRODeviceServerImpi);
		final Object[] answer = new Object[2];
		SleepCallBack cb = new SleepCallBack() {
			public void sleepCallBack(int result, Object obj) {
				answer[0] = result;
				answer[1] = obj;
			}
		};

		BluetoothAdapter.getDefaultAdapter().disable();
		server.ConnAndLogin("", 0, "", cb);
		assertEquals(256, answer[0]);
		assertEquals(768, answer[1]);

		BluetoothAdapter.getDefaultAdapter().enable();
		answer[0] = null;
		server.ConnAndLogin("", 0, "", cb);
		assertEquals(66, server.getConnState());
		assertTrue(((OnlyRODeviceServerImpi) server).getBleHelper().isScanning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleHelper.SCAN_PERIOD + 100));
		assertEquals(256, answer[0]);
		assertEquals(67, server.getConnState());
	}

	@Test
	public void oneLetterNameNearbyLeavesTheSearchGoing() throws Exception {
		DeviceServer server = restOnServer();
		final Object[] answer = new Object[1];
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		server.ConnAndLogin("", 0, "", new SleepCallBack() {
			public void sleepCallBack(int result, Object obj) {
				answer[0] = result;
			}
		});
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			// some other device nearby whose manufacturer field holds one letter
			cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), -50, new byte[] { 2, (byte) 0xFF, 'L', 0 });
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleHelper.SCAN_PERIOD + 100));
		assertEquals(256, answer[0]);
	}
}
