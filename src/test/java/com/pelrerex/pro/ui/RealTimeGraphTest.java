package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrerex.steward.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The dynamic curve page feeds its graph while it is open and stops when it is left. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeGraphTest {

	@Test
	public void graphStopsWhenThePageIsLeft() throws Exception {
		ActivityController<RealtTimeGraphActivity> page = Robolectric.buildActivity(RealtTimeGraphActivity.class).setup();
		Thread.sleep(300);
		assertTrue((Integer) ReflectionHelpers.getField(page.get(), "x") > 0);
		page.get().findViewById(R.id.iv_left).performClick();
		assertTrue(page.get().isFinishing());
		page.pause().stop().destroy();
		Thread.sleep(200);
		int fed = ReflectionHelpers.getField(page.get(), "x");
		Thread.sleep(300);
		assertEquals(fed, (int) ReflectionHelpers.getField(page.get(), "x"));
	}
}
