package com.pelrerex.pro.ui;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;

import org.json.JSONObject;

import java.util.HashMap;

/** Test support for the device jobs: an account on the web stand-in with its bound devices. */
class DeviceAccount {

	private static DeviceServer last;

	/** Registers and logs in a fresh account, binds the devices (type, id, ...) and loads them as MyDeviceFragment does. */
	static void login(String name, String... devices) throws Exception {
		String email = name + System.nanoTime() + "@test.com";
		TestAccounts.register(email);
		// as Login2Activity does with the login answer
		JsonParser.parseNoxInfo(TestAccounts.login(email).optJSONObject("userExt"));
		for (int i = 0; i < devices.length; i += 2) {
			HashMap<String, String> b = new HashMap<String, String>();
			b.put("deviceType", devices[i]);
			b.put("deviceId", devices[i + 1]);
			b.put("deviceName", "D" + devices[i + 1]);
			HttpUtil.sendPost(WebUrlConfig.URL_BIND_DEVICE, b);
		}
		JsonParser.parseDeviceInfo(new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null)).getJSONArray("data").toString());
		LoginHelper.initDeviceServer();
	}

	/** Logs the device server in to the device cloud stand-in and marks the Nox online, as the sleep screen does once the Nox answers. */
	static DeviceServer connect() throws Exception {
		// an earlier test's long link would hold SleepSocket's shared writer lock: close it, as the app does on exit
		if (last != null) {
			last.closeServer();
		}
		final DeviceServer server = last = SleepApplication.getScreenManager().getDeviceServer();
		final int[] res = { -1 };
		server.ConnAndLogin(WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort(),
				GlobalInfo.userInfo.nox == null ? "" : GlobalInfo.userInfo.nox.deviceId, new SleepCallBack() {
					@Override
					public void sleepCallBack(int code, Object obj) {
						res[0] = code;
					}
				});
		long end = System.currentTimeMillis() + 30000;
		while (res[0] == -1 && System.currentTimeMillis() < end) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (res[0] != 0) {
			throw new AssertionError("device cloud login: " + res[0]);
		}
		server.setNoxOnline(true);
		server.setConnState((byte) 65);
		return server;
	}
}
