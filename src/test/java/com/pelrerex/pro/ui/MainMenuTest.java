package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.fragment.MyDeviceFragment;
import com.pelrerex.pro.fragment.SettingFragment;
import com.pelrerex.pro.fragment.SleepHelperFragment;
import com.pelrerex.pro.ui.guide.LeftMenuGuide;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 37: the left menu opens with its guide and switches the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		// a fresh session: nothing cached from an earlier account
		GlobalInfo.clearCache();
		String email = "menu" + System.nanoTime() + "@example.com";
		GlobalInfo.userInfo.userId = TestAccounts.register(email);
		GlobalInfo.userInfo.nickname = "Menu";
		TestAccounts.login(email);
		LoginHelper.initDeviceServer();
	}

	/** Clicks a menu entry and returns the fragment then shown. */
	private Fragment pick(int id) throws Exception {
		main.getSupportFragmentManager().findFragmentById(R.id.menu).getView().findViewById(id).performClick();
		// the menu slides shut in 250 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return main.getSupportFragmentManager().findFragmentById(R.id.frag_frame);
	}

	@Test
	public void menuOpensWithItsGuideAndSwitchesTabs() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SlidingMenu sm = main.getSlidingMenu();
		main.findViewById(R.id.iv_left).performClick();
		// it slides open, then its guide shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(sm.isMenuShowing());
		Dialog guide = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof LeftMenuGuide) {
				guide = d;
			}
		}
		assertTrue(guide.isShowing());

		assertTrue(pick(R.id.setting) instanceof SettingFragment);
		assertFalse(sm.isMenuShowing());
		assertFalse(guide.isShowing());
		assertTrue(pick(R.id.sleep_helper) instanceof SleepHelperFragment);
		assertTrue(pick(R.id.mydevice) instanceof MyDeviceFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_right).getVisibility());
	}
}
