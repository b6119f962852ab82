package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.view.PopupOptionDialog;
import com.pelrerex.steward.R;
import com.pelrerex.stub.web.WebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Job 4: forgot password, by an SMS code to the phone and by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

	private WebServer web;

	@Before
	public void setUp() throws Exception {
		web = AppHosts.use();
	}

	private void waitCode(final String account) throws Exception {
		final WebServer w = web;
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.codes.containsKey(account);
			}
		}));
	}

	/** Opens Login2's forgot-password menu and picks a way: 0 phone, 1 e-mail. */
	private static void choose(Login2Activity a, int way) {
		a.findViewById(R.id.tv_forget_pwd).performClick();
		PopupOptionDialog menu = (PopupOptionDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) ((android.view.ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, way, 0);
	}

	@Test
	public void resetByPhoneCode() throws Exception {
		TestAccounts.post(WebUrlConfig.GET_VERIFICATION_CODE_URL, "username", "+86 13900000004");
		TestAccounts.post(WebUrlConfig.URL_REGIST, "username", "+86 13900000004", "password", "old12345",
				"code", web.codes.get("+86 13900000004"));

		Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
		choose(login, 0);
		Intent intent = shadowOf(login).getNextStartedActivity();
		PhonePasswordActivity a = Robolectric.buildActivity(PhonePasswordActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.et_phonenumber)).setText("13900000004");
		a.findViewById(R.id.btn_checkcode).performClick();
		waitCode("+86 13900000004");
		((EditText) a.findViewById(R.id.et_checkcode)).setText(web.codes.get("+86 13900000004"));
		a.findViewById(R.id.btn_create).performClick();
		final EditText pwd = (EditText) a.findViewById(R.id.et_pwd);
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pwd.isShown();
			}
		}));
		pwd.setText("new12345");
		a.findViewById(R.id.btn_create).performClick();
		Intent next = RegisterTest.nextStarted(a);
		assertEquals(Login2Activity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, TestAccounts.post(WebUrlConfig.URL_LOGIN, "username", "+86 13900000004", "password", "new12345").getInt("status"));
	}

	@Test
	public void resetByEmailSendsMail() throws Exception {
		TestAccounts.post(WebUrlConfig.URL_REGIST, "username", "lost@example.com", "password", "old12345");
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		choose(a, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		((EditText) a.findViewById(R.id.et_input)).setText("lost@example.com");
		a.findViewById(R.id.btn_ok).performClick();
		waitCode("lost@example.com");
	}
}
