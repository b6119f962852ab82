package com.pelrerex.pro.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Monitoring with a Wi-Fi bed through the device cloud: the bed's server is chosen from the bound
 * device, logs in, starts and stops the night.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiBedMonitoringTest {

	@After
	public void tearDown() {
		SleepApplication.getScreenManager().getDeviceServer().closeServer();
		GlobalInfo.userInfo.bleDevice = null;
	}

	/** A logged-in user with a bound Wi-Fi bed; connects its server when asked. */
	public static WifiBedServerImpi bedServer(boolean connect) throws Exception {
		AppHosts.use();
		// a logged-in user: device link states are kept only then
		GlobalInfo.userInfo.userId = 11;
		GlobalInfo.userInfo.nox = null;
		GlobalInfo.userInfo.setPassword("secret");
		GlobalInfo.userInfo.bleDevice = new BleDevice();
		GlobalInfo.userInfo.bleDevice.deviceType = 6;
		GlobalInfo.userInfo.bleDevice.deviceId = "BED12345678901";
		LoginHelper.initDeviceServer();
		final DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		assertTrue(server instanceof WifiBedServerImpi);
		// as the Sleep_Top_WifiBed panel does
		((WifiBedServerImpi) server).initDeviceServer(GlobalInfo.userInfo.bleDevice.deviceType);
		if (connect) {
			assertEquals(0, new NoxMonitoringTest.Ask() {
				void ask(SleepCallBack cb) {
					server.ConnAndLogin(WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort(), "", cb);
				}
			}.answer());
			assertEquals(65, server.getConnState());
		}
		return (WifiBedServerImpi) server;
	}

	@Test
	public void wifiBedMonitorsThroughTheCloud() throws Exception {
		WifiBedServerImpi server = bedServer(true);
		assertEquals(0, NoxMonitoringTest.realtime(server, true));
		assertEquals(0, NoxMonitoringTest.realtime(server, false));
	}
}
