package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.steward.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Job 31: auto-start is switched on, sent to the device through the cloud and saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	@Test
	public void autoStartIsSavedToDeviceAndServer() throws Exception {
		DeviceAccount.login("auto", "2", "NOX00000000031", "1", "Z1000000000031");
		DeviceAccount.connect();
		final AutoStartActivity a = Robolectric.buildActivity(AutoStartActivity.class).setup().get();
		a.findViewById(R.id.sleep_remind_switch).performClick();
		a.findViewById(R.id.iv_right).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}));
		JSONObject timing = new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_GET_SLEEP_CONFIG, null))
				.getJSONObject("data").getJSONObject("timing");
		assertEquals(1, timing.getInt("flag"));
	}
}
