package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 6: show the account and change the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	private static ChangePwdActivity changePwd(String account, String oldPwd, String newPwd) throws Exception {
		TestAccounts.register(account);
		TestAccounts.login(account);
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("account", account).putString("password", "secret1").commit();
		AccountManageActivity a = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
		assertEquals(account, ((TextView) a.findViewById(R.id.tv_email)).getText().toString());
		a.findViewById(R.id.changepwd).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		ChangePwdActivity c = Robolectric.buildActivity(ChangePwdActivity.class, next).setup().get();
		((EditText) c.findViewById(R.id.et_old_pwd)).setText(oldPwd);
		((EditText) c.findViewById(R.id.et_new_pwd)).setText(newPwd);
		((EditText) c.findViewById(R.id.et_confirm_pwd)).setText(newPwd);
		c.findViewById(R.id.btn_ok).performClick();
		return c;
	}

	private static String tip() throws Exception {
		final String[] text = new String[1];
		AppHosts.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				android.app.Dialog d = ShadowDialog.getLatestDialog();
				TextView t = d == null ? null : (TextView) d.findViewById(R.id.tv_tips_text);
				text[0] = t == null ? null : t.getText().toString();
				return text[0] != null;
			}
		});
		return text[0];
	}

	@Test
	public void changePassword() throws Exception {
		ChangePwdActivity c = changePwd("owner@example.com", "secret1", "better12");
		assertEquals(c.getString(R.string.change_pwd_success), tip());
		assertEquals("better12", c.getSharedPreferences("login", 0).getString("password", null));
		assertEquals(0, TestAccounts.post(WebUrlConfig.URL_LOGIN, "username", "owner@example.com", "password", "better12").getInt("status"));
	}

	@Test
	public void wrongOldPasswordIsRefused() throws Exception {
		ChangePwdActivity c = changePwd("owner2@example.com", "guess123", "better12");
		assertEquals("Wrong password", tip());
		assertEquals("secret1", c.getSharedPreferences("login", 0).getString("password", null));
	}
}
