package com.pelrerex.pro.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.config.WebUrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Monitoring with a Nox through the device cloud, as SleepFragment drives it: the server is chosen
 * from the bound devices, connects and logs in, starts and stops the night.
 */
@RunWith(RobolectricTestRunner.class)
public class NoxMonitoringTest {

	private AppDeviceServerImpi phone;

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		phone = PhoneMonitoringTest.phoneServer();
		// a logged-in user: device link states are kept only then
		GlobalInfo.userInfo.userId = 11;
		GlobalInfo.userInfo.nox = new Nox();
		GlobalInfo.userInfo.nox.deviceId = "NOX12345678901";
		GlobalInfo.userInfo.setPassword("secret");
	}

	@After
	public void tearDown() {
		SleepApplication.getScreenManager().getDeviceServer().closeServer();
		GlobalInfo.userInfo.nox = null;
		GlobalInfo.userInfo.bleDevice = null;
	}

	/** Runs one request and waits for its answer code. */
	static abstract class Ask {
		abstract void ask(SleepCallBack cb);

		int answer() throws Exception {
			final Integer[] code = new Integer[1];
			ask(new SleepCallBack() {
				public void sleepCallBack(int result, Object obj) {
					if (code[0] == null) {
						code[0] = result;
					}
				}
			});
			assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return code[0] != null;
				}
			}));
			return code[0];
		}
	}

	static void connect(final DeviceServer server) throws Exception {
		assertEquals(0, new Ask() {
			void ask(SleepCallBack cb) {
				server.ConnAndLogin(WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort(), GlobalInfo.userInfo.nox.deviceId, cb);
			}
		}.answer());
		assertEquals(65, server.getConnState());
	}

	static int realtime(final DeviceServer server, final boolean begin) throws Exception {
		return new Ask() {
			void ask(SleepCallBack cb) {
				server.realtimeAction(begin, cb);
			}
		}.answer();
	}

	@Test
	public void noxAloneMonitorsWithThePhone() throws Exception {
		LoginHelper.initDeviceServer();
		DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		assertTrue(server instanceof OnlyNoxServer);
		connect(server);

		assertEquals(0, realtime(server, true));
		assertEquals(1, server.getCollectState());
		assertTrue(phone.getAppRealTimeServer().getCollectState());

		assertEquals(0, realtime(server, false));
		assertEquals(0, server.getCollectState());
		assertFalse(phone.getAppRealTimeServer().getCollectState());
	}

	@Test
	public void noxWithBedSensorMonitorsThroughTheCloud() throws Exception {
		GlobalInfo.userInfo.bleDevice = new BleDevice();
		GlobalInfo.userInfo.bleDevice.deviceType = 1;
		GlobalInfo.userInfo.bleDevice.deviceId = "RON12345678901";
		LoginHelper.initDeviceServer();
		DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		assertEquals(LightAndRODeviceServer.class, server.getClass());
		connect(server);

		assertEquals(0, realtime(server, true));
		assertEquals(0, realtime(server, false));
		// the phone stays out of it
		assertFalse(phone.getAppRealTimeServer().getCollectState());
	}
}
