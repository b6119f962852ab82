package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Job 7: an old account chooses its main account among its members; a family member is removed. */
@RunWith(RobolectricTestRunner.class)
public class MainAccountTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	@Test
	public void chooseMainAccountThenRemoveMember() throws Exception {
		// the stand-in's data file: family@example.com with members Dad and Mum
		Login2Activity login = LoginTest.login("family@example.com", "family123");
		Intent next = RegisterTest.nextStarted(login);
		assertEquals(SetMainAccountActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<SetMainAccountActivity> c = Robolectric.buildActivity(SetMainAccountActivity.class, next).setup();
		SetMainAccountActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 0);
		a.findViewById(R.id.btn_ok).performClick();
		next = RegisterTest.nextStarted(a);
		assertEquals("Mum", GlobalInfo.userInfo.nickname);
		// the profile is complete: the history download follows
		assertEquals(DownHistoryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, GlobalInfo.members.size());
		c.pause().stop();

		UserInfo dad = GlobalInfo.members.get(0);
		assertEquals("Dad", dad.nickname);
		RegistMemberActivity m = Robolectric.buildActivity(RegistMemberActivity.class,
				new Intent().putExtra("user", dad)).setup().get();
		m.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GlobalInfo.members.isEmpty();
			}
		}));
		assertEquals(0, TestAccounts.post(WebUrlConfig.URL_LOGIN, "username", "family@example.com", "password", "family123")
				.getJSONObject("data").getJSONArray("members").length());
	}
}
