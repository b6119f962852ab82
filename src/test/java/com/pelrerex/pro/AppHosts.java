package com.pelrerex.pro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.TestModelUtils;
import com.pelrerex.stub.cloud.DeviceCloud;
import com.pelrerex.stub.web.WebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/**
 * Test helper: starts the web server and device cloud stand-ins on 127.0.0.1 (once per JVM) and
 * points the app at them through its own TestModel setting, as the hidden test-mode dialog does.
 */
public class AppHosts {

	private static WebServer web;
	private static String webUrl;
	private static int cloudPort;
	private static SleepApplication previous;
	private static DeviceCloud cloud;

	/** Starts the hosts if needed and applies the TestModel setting; returns the web server. */
	public static synchronized WebServer use() throws Exception {
		if (web == null) {
			web = new WebServer();
			webUrl = web.start(0);
			// the first free port from 18202 (the app reads it as a short); other test JVMs may
			// run beside this one
			for (cloudPort = 18202; cloudPort < 18302; cloudPort++) {
				try {
					cloud = new DeviceCloud();
					cloud.start(cloudPort);
					break;
				} catch (java.net.BindException e) {
					// taken: try the next
				}
			}
		}
		// the device server of the test before keeps its link, whose writer holds SleepSocket's
		// class-wide lock: close it, as the app does on exit
		if (previous != null && previous.getDeviceServer() != null) {
			previous.getDeviceServer().closeServer();
		}
		previous = SleepApplication.getScreenManager();
		// and links that other tests' servers left open
		if (cloud != null) {
			cloud.closeLinks();
		}
		// Robolectric binds no service by itself: hand the app the real SleepHelperService
		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(SleepHelperService.class).create().get()
				.onBind(new Intent(app, SleepHelperService.class));
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SleepHelperService.class), binder);
		TestModelUtils model = new TestModelUtils(null);
		model.saveIP(webUrl, "127.0.0.1", String.valueOf(cloudPort), webUrl);
		model.initIp();
		return web;
	}

	/** The device cloud stand-in that use() started. */
	public static DeviceCloud cloud() {
		return cloud;
	}

	/** Runs the main looper until the condition holds (background work answers), at most 15 s. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
