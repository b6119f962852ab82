package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 3: log in through Login2Activity; the account's data loads and the app routes on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	static Login2Activity login(String account, String pwd) {
		HttpUtil.clearCookie();
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) a.findViewById(R.id.et_login_email)).setText(account);
		((EditText) a.findViewById(R.id.et_login_pwd)).setText(pwd);
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	@Test
	public void loginLoadsMembersSettingsAndGoesToHistoryDownload() throws Exception {
		TestAccounts.register("loader@example.com");
		TestAccounts.login("loader@example.com");
		TestAccounts.fillProfile();
		TestAccounts.post(WebUrlConfig.URL_CREATE_MEMBER, "nickname", "Kid", "gender", "2");
		// a night recorded on another phone: the login leads to the history download
		long night = System.currentTimeMillis() / 1000 - 86400;
		TestAccounts.post(WebUrlConfig.URL_UPLOAD_HISTORY, "historyList", "[{\"summary\":{\"startTime\":" + night + "}}]");
		TestAccounts.post(WebUrlConfig.URL_SET_SLEEP_REMIND_CONFIG, "flag", "1", "weekday", "127", "hour", "22", "minute", "30");

		Login2Activity a = login("loader@example.com", "secret1");
		Intent next = RegisterTest.nextStarted(a);
		assertEquals(DownHistoryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("loader", GlobalInfo.userInfo.nickname);
		assertEquals(1, GlobalInfo.members.size());
		assertEquals("Kid", GlobalInfo.members.get(0).nickname);
		assertEquals(22, GlobalInfo.sleepConfig.sleepRemind.hour);
		assertFalse(GlobalInfo.sleepMusics.isEmpty());
		assertEquals("loader@example.com", a.getSharedPreferences("login", 0).getString("account", null));
	}

	@Test
	public void emptyProfileLeadsToTheProfileScreen() throws Exception {
		TestAccounts.register("blank@example.com");
		Intent next = RegisterTest.nextStarted(login("blank@example.com", "secret1"));
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("createAccount", next.getStringExtra("from"));
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStays() throws Exception {
		TestAccounts.register("loader2@example.com");
		Login2Activity a = login("loader2@example.com", "wrong123");
		final Login2Activity act = a;
		assertTrue(AppHosts.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.findViewById(R.id.tv_tips_text) != null;
			}
		}));
		assertEquals("Wrong account or password",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips_text)).getText().toString());
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
