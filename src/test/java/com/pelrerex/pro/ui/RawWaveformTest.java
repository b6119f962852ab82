package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.server.impl.WifiBedMonitoringTest;
import com.pelrerex.pro.server.impl.WifiBedServerImpi;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The raw waveform page asks the bed for raw data and shows the live heart and breath rates; when
 * the bed can't be asked, it says so after its retries.
 */
@RunWith(RobolectricTestRunner.class)
public class RawWaveformTest {

	@After
	public void tearDown() {
		SleepApplication.getScreenManager().getDeviceServer().closeServer();
		GlobalInfo.userInfo.bleDevice = null;
	}

	@Test
	public void waveformPageShowsLiveRates() throws Exception {
		WifiBedServerImpi server = WifiBedMonitoringTest.bedServer(true);
		ActivityController<RawDataActivity> page = Robolectric.buildActivity(RawDataActivity.class).setup();
		final RawDataActivity a = page.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(ShadowDialog.getLatestDialog());

		RealTimeBean bean = new RealTimeBean();
		bean.setHeartRate((short) 170);
		bean.setBreathRate((byte) 14);
		server.putRealTime(bean);
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "14".equals(((TextView) a.findViewById(R.id.tv_breath_value)).getText().toString());
			}
		}));
		// rates above 159 are shown as 159
		assertEquals("159", ((TextView) a.findViewById(R.id.tv_heart_value)).getText().toString());

		page.pause();
		assertTrue(a.isFinishing());
	}

	@Test
	public void unreachableBedIsReportedAfterRetries() throws Exception {
		WifiBedMonitoringTest.bedServer(false);
		Robolectric.buildActivity(RawDataActivity.class).setup();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		}));
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
	}
}
