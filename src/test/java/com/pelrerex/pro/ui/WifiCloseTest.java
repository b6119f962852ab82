package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Job 30: the Wi-Fi off schedule goes to the double bed over Bluetooth. Robolectric's Bluetooth
 * has no bed to answer, so after 30 s the user is offered a retry and nothing is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiCloseTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	@Test
	public void silentBedOffersRetry() throws Exception {
		DeviceAccount.login("wificlose", "8", "M100000000030");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		WifiCloseActivity a = Robolectric.buildActivity(WifiCloseActivity.class).setup().get();
		a.findViewById(R.id.sb_switch_clock_sleep).performClick();
		a.findViewById(R.id.iv_right).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
		assertEquals(a.getString(R.string.tv_closeWifi_save_error), msg.getText().toString());
		assertNull(GlobalInfo.userInfo.wifiCloseTime);
	}
}
