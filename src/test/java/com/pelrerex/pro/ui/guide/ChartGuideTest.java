package com.pelrerex.pro.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import com.pelrerex.steward.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * R and the resource package under Robolectric: the chart guide inflates its layout, shows its
 * button label, and the button closes it and clears its flag.
 */
@RunWith(RobolectricTestRunner.class)
// The app's SleepApplication is not written yet; a plain Application stands in for now.
public class ChartGuideTest {

	@Test
	public void guideShowsItsButtonAndClosesWithIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getSharedPreferences("guide", Context.MODE_PRIVATE).edit().putBoolean("chartGuide", true).commit();
		ChartGuide guide = new ChartGuide(activity);
		guide.show();

		Button iKnow = (Button) guide.findViewById(R.id.btn_iknow);
		assertEquals(activity.getString(R.string.layout_btn_iknow), iKnow.getText().toString());
		assertEquals("I know", iKnow.getText().toString());

		assertTrue(iKnow.performClick());
		assertFalse(guide.isShowing());
		assertFalse(activity.getSharedPreferences("guide", Context.MODE_PRIVATE).getBoolean("chartGuide", true));
	}
}
