package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.ui.Login1Activity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.TestAccounts;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.NetUtils;
import com.pelrerex.steward.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 8: log out from the settings page. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void logoutClearsLoginAndOpensLogin1() throws Exception {
		AppHosts.use();
		TestAccounts.register("leaver@example.com");
		TestAccounts.login("leaver@example.com");
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
		pref.edit().putString("account", "leaver@example.com").putString("password", "secret1").commit();
		LoginHelper.initDeviceServer();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportFragmentManager().findFragmentById(R.id.menu).getView().findViewById(R.id.setting).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		SettingFragment setting = (SettingFragment) main.getSupportFragmentManager().findFragmentById(R.id.frag_frame);
		setting.getView().findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Login1Activity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("", pref.getString("account", ""));
		assertEquals(0, GlobalInfo.userInfo.userId);
		assertEquals("", NetUtils.SESSION_ID);
	}
}
