package com.pelrerex.pro.ui;

import static org.junit.Assert.assertTrue;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Job 32: the Nox night light mode is chosen and saved to the Nox. */
@RunWith(RobolectricTestRunner.class)
public class NightLightTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
	}

	@Test
	public void cycleModeIsSavedToTheNox() throws Exception {
		DeviceAccount.login("light", "2", "NOX00000000032", "1", "Z1000000000032");
		DeviceAccount.connect();
		final LightSelectModelActivity a = Robolectric.buildActivity(LightSelectModelActivity.class).setup().get();
		a.findViewById(R.id.rb_model_cycle).performClick();
		a.findViewById(R.id.btn_save).performClick();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}));
	}

}
