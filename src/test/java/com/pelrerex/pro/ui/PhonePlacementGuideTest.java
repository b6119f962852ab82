package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.PhoneMonitoringTest;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The phone placement test of the monitor guide runs on the phone's sensor; stopping it from
 * monitoring closes the guide and asks SleepFragment to start. In launch mode the second page
 * explains how it works and ends a running test.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePlacementGuideTest {

	private AppDeviceServerImpi server;

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		server = PhoneMonitoringTest.phoneServer();
	}

	@Test
	public void placementTestFromMonitoringStartsMonitoring() throws Exception {
		final AppMonitorGuideActivity a = Robolectric.buildActivity(AppMonitorGuideActivity.class,
				new Intent().putExtra("isLaunch", false)).setup().get();
		Button start = (Button) a.findViewById(R.id.bt_test_start);
		start.performClick();
		assertTrue(server.getAppRealTimeServer().getCollectState());
		assertEquals(a.getString(R.string.bt_test_stop), start.getText().toString());


		start.performClick();
		shadowOf(a.getMainLooper()).idle();
		assertFalse(server.getAppRealTimeServer().getCollectState());
		assertTrue(a.isFinishing());
		List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
		assertEquals(SleepFragment.Action_PhoneLocationFragment, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void workTheoryPageEndsARunningTest() throws Exception {
		AppMonitorGuideActivity a = Robolectric.buildActivity(AppMonitorGuideActivity.class).setup().get();
		Button start = (Button) a.findViewById(R.id.bt_test_start);
		start.performClick();
		assertTrue(server.getAppRealTimeServer().getCollectState());

		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
		shadowOf(a.getMainLooper()).idle();
		assertEquals(a.getString(R.string.tv_work_theory_title), ((TextView) a.findViewById(R.id.tv_phone__title)).getText().toString());
		assertFalse(server.getAppRealTimeServer().getCollectState());
		assertEquals(a.getString(R.string.bt_test_start), start.getText().toString());
		assertFalse(a.isFinishing());
	}
}
