package com.pelrerex.pro.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.utils.CheckUpdateUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;
import com.pelrerex.stub.web.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Job 9: the app's update check finds a newer release; UpgradeActivity downloads and opens it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

	private WebServer web;
	private JsonObject newest;

	@Before
	public void setUp() throws Exception {
		web = AppHosts.use();
		newest = web.data.getAsJsonObject("newestApp");
		JsonObject release = newest.deepCopy();
		release.addProperty("appVerCode", 2);
		release.addProperty("appVerName", "2.0");
		release.addProperty("descr", "[\"Faster reports\",\"New alarms\"]");
		web.data.add("newestApp", release);
		byte[] apk = new byte[50000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		web.files.put("/files/app.apk", apk);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		web.data.add("newestApp", newest);
		web.files.remove("/files/app.apk");
	}

	@Test
	public void checkFindsNewReleaseAndDownloadsIt() throws Exception {
		CheckUpdateUtil.checkUpdateAsync(null);
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GlobalInfo.appVerInfo.newVerCode == 2;
			}
		}));
		assertTrue(GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode);

		final UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		assertEquals("Faster reports\nNew alarms\n", ((TextView) a.findViewById(R.id.tv_updateinfo)).getText().toString());
		a.findViewById(R.id.btn_upgrede).performClick();
		final Intent[] open = new Intent[1];
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				open[0] = shadowOf(a).getNextStartedActivity();
				return open[0] != null;
			}
		}));
		assertEquals(Intent.ACTION_VIEW, open[0].getAction());
		assertEquals("application/vnd.android.package-archive", open[0].getType());
		assertArrayEquals(web.files.get("/files/app.apk"), Files.readAllBytes(new File(open[0].getData().getPath()).toPath()));
	}

	@Test
	public void missingPackageShowsTheFailureAndRetry() throws Exception {
		web.files.remove("/files/app.apk");
		CheckUpdateUtil.checkUpdateAsync(null);
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GlobalInfo.appVerInfo.newVerCode == 2;
			}
		}));
		final UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		a.findViewById(R.id.btn_upgrede).performClick();
		// the server answers 404: the download fails and offers a retry
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE;
			}
		}));
		assertEquals(a.getString(R.string.app_upgrade_fail), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
	}
}
