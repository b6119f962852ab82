package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Job 27: adding a Nox leads to its Wi-Fi setup with the phone's network and password. The
 * one-key setup itself (ConfigureLuna2Activity) talks to the Nox on the local network, which
 * no test reaches (only 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class NoxWifiSetupTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		DeviceAccount.login("noxwifi");
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void onWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(info);
	}

	private static ConfigureLuna1Activity startSetup() {
		Intent in = new Intent().putExtra("from", "myDevice");
		AddNoxActivity add = Robolectric.buildActivity(AddNoxActivity.class, in).setup().get();
		add.findViewById(R.id.btn_next).performClick();
		Intent next = shadowOf(add).getNextStartedActivity();
		return Robolectric.buildActivity(ConfigureLuna1Activity.class, next).setup().get();
	}

	@Test
	public void homeWifiAndPasswordGoToTheSetup() throws Exception {
		onWifi("Home");
		ConfigureLuna1Activity one = startSetup();
		one.findViewById(R.id.next).performClick();
		Intent next = shadowOf(one).getNextStartedActivity();
		SetWiFiPwdActivity pwd = Robolectric.buildActivity(SetWiFiPwdActivity.class, next).setup().get();
		((EditText) pwd.findViewById(R.id.et_pwd)).setText("wifipass");
		pwd.findViewById(R.id.ok).performClick();
		next = shadowOf(pwd).getNextStartedActivity();
		assertEquals(ConfigureLuna2Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("Home", next.getStringExtra("ssid"));
		assertEquals("wifipass", next.getStringExtra("wifiPwd"));
		assertEquals("oneKey", next.getStringExtra("type"));
	}

	@Test
	public void noxOwnNetworkIsRefused() throws Exception {
		onWifi("Pelrerex Nox");
		ConfigureLuna1Activity one = startSetup();
		one.findViewById(R.id.next).performClick();
		assertNull(shadowOf(one).getNextStartedActivity());
	}
}
