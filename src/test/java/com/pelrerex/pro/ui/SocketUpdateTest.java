package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.steward.R;
import com.renledex.socket.bean.FrameBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Job 29: the Nox firmware update is started through the device cloud; the progress comes from the Nox. */
@RunWith(RobolectricTestRunner.class)
public class SocketUpdateTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	/** Logs in an account with a bound Nox and taps the update for it. */
	private static SocketUpdateActivity startUpdate(String account, String noxId) throws Exception {
		DeviceAccount.login(account, "2", noxId);
		DeviceAccount.connect();
		// as ConfigureLuna2Activity and Sleep_Top_Nox hand it on: the Nox's entry carries no id
		LongSocketUpdateInfo info = new LongSocketUpdateInfo();
		info.addDevices(new LongSocketUpdateInfo.DeviceAndVersion((short) 2, (short) 30));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocketUpdateActivity.class);
		intent.putExtra(SocketUpdateActivity.SOCKETUPDATEINFO, info);
		SocketUpdateActivity a = Robolectric.buildActivity(SocketUpdateActivity.class, intent).setup().get();
		a.findViewById(R.id.btn_upgrede).performClick();
		return a;
	}

	@Test
	public void noxUpdateIsAcceptedByTheCloud() throws Exception {
		final SocketUpdateActivity a = startUpdate("update", "NOX00000000029");
		// the screen names the device being updated once the cloud has taken the request
		final Field label = SocketUpdateActivity.class.getDeclaredField("currentLabel");
		label.setAccessible(true);
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return label.get(a) != null || a.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE;
			}
		}));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.Label_Nox), label.get(a));
		// the cloud took the request: the screen waits for the Nox's progress, no failure shown
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_updateprogress).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_result).getVisibility());
		// the update frame named the bound Nox
		FrameBean sent = null;
		for (FrameBean f : AppHosts.cloud().received.toArray(new FrameBean[0])) {
			if (f.getMsgType() == 256) {
				sent = f;
			}
		}
		assertEquals("NOX00000000029", new String(sent.getMsgContent(), 2, 14, "US-ASCII"));
	}

	@Test
	public void deviceDroppingOffDuringTheUpdateShowsTheFailure() throws Exception {
		final SocketUpdateActivity a = startUpdate("updatedrop", "NOX00000000030");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_updateprogress).getVisibility());
		// the device goes off line while it is being updated, as the server reports it
		SleepApplication.getScreenManager().getDeviceServer().setConnState((byte) 67);
		shadowOf(Looper.getMainLooper()).idle();
		// the back key is swallowed on this screen: the failure pane with its button is the way out
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_result).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_updateprogress).getVisibility());
	}
}
