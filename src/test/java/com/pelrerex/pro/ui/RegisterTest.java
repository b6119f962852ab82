package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.NetUtils;
import com.pelrerex.steward.R;
import com.pelrerex.stub.web.WebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Job 2: register by e-mail, and by phone with an SMS code, then fill in the profile. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private WebServer web;

	@Before
	public void setUp() throws Exception {
		web = AppHosts.use();
		GlobalInfo.userInfo.clear();
		// a fresh app: no session yet
		HttpUtil.clearCookie();
	}

	private static void type(android.app.Activity a, int id, String text) {
		EditText et = (EditText) a.findViewById(id);
		et.setText(text);
	}

	/** Runs the main looper (and its clock) until the screen has started another one. */
	static Intent nextStarted(final android.app.Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// about as fast as the real clock, so that background answers keep pace
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				next[0] = shadowOf(a).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	@Test
	public void registerByEmail() throws Exception {
		CreateAccountActivity a = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		a.findViewById(R.id.emial_way_regist_tv).performClick();
		type(a, R.id.et_Email, "newbie@example.com");
		type(a, R.id.et_pwd, "secret12");
		type(a, R.id.et_confirmpwd, "secret12");
		((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(true);
		a.findViewById(R.id.btn_create).performClick();
		Intent next = nextStarted(a);
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("createAccount", next.getStringExtra("from"));
		assertEquals("newbie@example.com", GlobalInfo.userInfo.email);
	}

	@Test
	public void registerByPhoneWithSmsCodeThenFillProfile() throws Exception {
		ActivityController<CreateAccountActivity> c = Robolectric.buildActivity(CreateAccountActivity.class).setup();
		CreateAccountActivity a = c.get();
		type(a, R.id.et_phonenumber, "13800000002");
		a.findViewById(R.id.btn_checkcode).performClick();
		final WebServer w = web;
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.codes.containsKey("+86 13800000002");
			}
		}));
		type(a, R.id.et_checkcode, web.codes.get("+86 13800000002"));
		((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(true);
		a.findViewById(R.id.btn_create).performClick();
		Intent next = nextStarted(a);
		assertEquals(PhonePasswordActivity.class.getName(), next.getComponent().getClassName());
		c.pause().stop();

		PhonePasswordActivity p = Robolectric.buildActivity(PhonePasswordActivity.class, next).setup().get();
		assertTrue(p.findViewById(R.id.et_pwd).isShown());
		type(p, R.id.et_pwd, "secret12");
		p.findViewById(R.id.btn_create).performClick();
		next = nextStarted(p);
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("+86 13800000002", GlobalInfo.userInfo.mobile);

		// the profile screen that follows, with no login in between: the profile is saved on the
		// server, then devices are chosen
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, next).setup().get();
		type(info, R.id.et_name, "Newbie");
		EditProfileTest.fillProfile(info);
		info.findViewById(R.id.btn_ok).performClick();
		next = nextStarted(info);
		assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
		NetUtils.SESSION_ID = "";
		JSONObject user = TestAccounts.post(WebUrlConfig.URL_LOGIN, "username", "+86 13800000002", "password", "secret12")
				.getJSONObject("data").getJSONObject("user");
		assertEquals("Newbie", user.getString("nickname"));
		assertEquals(2, user.getInt("gender"));
		assertEquals("1985-05-20 00:00:00", user.getString("birthday"));
		assertEquals(165, user.getInt("height"));
		assertEquals(55, user.getInt("weight"));
	}
}
