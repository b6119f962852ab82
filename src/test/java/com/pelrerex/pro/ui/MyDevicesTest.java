package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Job 28: My devices shows a bound Pillow; its row opens the device's detail screen. */
@RunWith(RobolectricTestRunner.class)
public class MyDevicesTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	@Test
	public void pillowShowsItsRowAndDetailScreen() throws Exception {
		DeviceAccount.login("pillow", "3", "P1000000000028");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportFragmentManager().findFragmentById(R.id.menu).getView().findViewById(R.id.mydevice).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// the screen's device list refresh ends within this test, not in the next one's
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		}));
		Fragment devices = main.getSupportFragmentManager().findFragmentById(R.id.frag_frame);
		View row = devices.getView().findViewById(R.id.layout_ble);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals("ID: DP1000000000028", ((TextView) row.findViewById(R.id.tv_ble_id)).getText().toString());

		row.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BleDeviceDetailActivity.class.getName(), next.getComponent().getClassName());
		BleDeviceDetailActivity detail = Robolectric.buildActivity(BleDeviceDetailActivity.class, next).setup().get();
		assertEquals(detail.getString(R.string.sleep_remind_off),
				((TextView) detail.findViewById(R.id.tv_status)).getText().toString());
	}
}
