package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.steward.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Job 28: a bound Nox is shown in its detail screen, opens its manual in the app's language and is unbound from the account. */
@RunWith(RobolectricTestRunner.class)
public class NoxUnbindTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	@Test
	public void noxIsUnboundOnTheServer() throws Exception {
		DeviceAccount.login("unbind", "2", "NOX00000000028");
		NoxDetailActivity a = Robolectric.buildActivity(NoxDetailActivity.class).setup().get();
		a.findViewById(R.id.layout_tutorial).performClick();
		assertEquals(WebUrlConfig.HTML5_Web + "/manual/nox/index.html?lang=en&plat=android",
				shadowOf(a).getNextStartedActivity().getStringExtra("LoadURL"));
		a.findViewById(R.id.btn_unbind).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GlobalInfo.userInfo.nox == null;
			}
		}));
		JSONObject res = new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null));
		assertEquals(0, res.getJSONArray("data").length());
	}
}
