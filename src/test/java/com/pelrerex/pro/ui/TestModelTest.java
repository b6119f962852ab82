package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.stub.web.WebServer;
import com.pelrerex.steward.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 38: ten taps on the login title open the test mode, whose hosts the app then uses. */
@RunWith(RobolectricTestRunner.class)
public class TestModelTest {

	private WebServer other;

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		other = new WebServer();
	}

	@After
	public void tearDown() throws Exception {
		other.stop();
		AppHosts.use();
	}

	@Test
	public void savedHostsAreAppliedAndTheAppRestarts() throws Exception {
		String url = other.start(0);
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		for (int i = 0; i < 10; i++) {
			a.findViewById(R.id.tv_login_title).performClick();
		}
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.et_webUrl)).setText(url);
		((EditText) d.findViewById(R.id.et_socket_port)).setText("18299");
		d.findViewById(R.id.btn_save).performClick();

		assertEquals(url, WebUrlConfig.SERVER_HOST);
		assertEquals(18299, SleepConfig.SOCKETPORT);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		// the app now talks to the other host: an account made there is unknown to the first one
		TestAccounts.register("moved@example.com");
		assertEquals(0, TestAccounts.post(WebUrlConfig.URL_LOGIN, "username", "moved@example.com", "password", "secret1").getInt("status"));
		AppHosts.use();
		assertNotEquals(0, TestAccounts.post(WebUrlConfig.URL_LOGIN, "username", "moved@example.com", "password", "secret1").getInt("status"));
	}

	@Test
	public void aPortThatIsNoNumberIsNotSaved() throws Exception {
		int port = SleepConfig.SOCKETPORT;
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		for (int i = 0; i < 10; i++) {
			a.findViewById(R.id.tv_login_title).performClick();
		}
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_socket_port)).setText("80a");
		d.findViewById(R.id.btn_save).performClick();

		// no crash: nothing is saved and the menu stays open for a fix
		assertTrue(d.isShowing());
		assertEquals(port, SleepConfig.SOCKETPORT);
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
