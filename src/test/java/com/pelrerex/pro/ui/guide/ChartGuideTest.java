package com.pelrerex.pro.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.Button;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.steward.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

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

	@Test
	public void monitorGuideDraggedToTheRightEdgeCloses() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final MonitorGuide guide = new MonitorGuide(activity, false);
		guide.show();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		guide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
		guide.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, width, 100, 0));
		guide.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, width, 100, 0));
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !guide.isShowing();
			}
		}));
	}
}
