package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 29: the Nox firmware update is started through the device cloud; the progress comes from the Nox. */
@RunWith(RobolectricTestRunner.class)
public class SocketUpdateTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	@Test
	public void noxUpdateIsAcceptedByTheCloud() throws Exception {
		DeviceAccount.login("update", "2", "NOX00000000029");
		DeviceAccount.connect();
		LongSocketUpdateInfo info = new LongSocketUpdateInfo();
		LongSocketUpdateInfo.DeviceAndVersion nox = new LongSocketUpdateInfo.DeviceAndVersion((short) 2, (short) 30);
		nox.setDeviceId("NOX00000000029");
		info.addDevices(nox);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocketUpdateActivity.class);
		intent.putExtra(SocketUpdateActivity.SOCKETUPDATEINFO, info);
		SocketUpdateActivity a = Robolectric.buildActivity(SocketUpdateActivity.class, intent).setup().get();
		a.findViewById(R.id.btn_upgrede).performClick();
		AppHosts.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		});
		// the cloud took the request: the screen waits for the Nox's progress, no failure shown
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_updateprogress).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_result).getVisibility());
	}
}
