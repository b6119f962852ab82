package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.SeekBar;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.steward.R;
import com.renledex.socket.bean.FrameBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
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

	@Test
	public void showsTheValuesOfTheNoxsAnswer() throws Exception {
		LightSelectModelActivity a = Robolectric.buildActivity(LightSelectModelActivity.class).setup().get();
		// result 0, brightness 70, cycle mode, red 255, green 30, as the query's callback hands it on
		FrameBean answer = new FrameBean();
		answer.setMsgContent(new byte[] { 0, 0, 0x46, 1, 1, (byte) 0xff, 0x1e, 0, 0 });
		Method show = LightSelectModelActivity.class.getDeclaredMethod("showModel", FrameBean.class);
		show.setAccessible(true);
		show.invoke(a, answer);
		assertEquals(70, ((SeekBar) a.findViewById(R.id.sb_light)).getProgress());
		assertTrue(((RadioButton) a.findViewById(R.id.rb_model_cycle)).isChecked());
		assertEquals(120 - 30, ((SeekBar) a.findViewById(R.id.sb_color)).getProgress());
	}
}
