package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.ui.AloneReportActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.view.calendar.PopCalendarView;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** Job 16: a date picked on the day report's calendar shows that night; a single-day report shows one night. */
@RunWith(RobolectricTestRunner.class)
public class PickDateTest {

	// Monday 2024-03-04 and Wednesday 2024-03-06, 23:00 UTC+8
	private static final int NIGHT1 = 1709564400;
	private static final int NIGHT2 = NIGHT1 + 2 * 86400;

	@Before
	public void hosts() throws Exception {
		AppHosts.use();
	}

	@Test
	public void pickADayOnTheCalendarThenOpenASingleDayReport() throws Exception {
		int me = ReportNights.login();
		ReportNights.store(me, NIGHT1, 480);
		ReportNights.store(me, NIGHT2, 450);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.WHOSE_REPORT, MainActivity.Report_Day)).setup().get();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.loopViewPager);
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1;
			}
		}));

		main.findViewById(R.id.btn_report_week).performClick();
		PopCalendarView cal = ReflectionHelpers.getField(main, "calendarview");
		assertEquals(Calendar.MARCH, cal.getDate().get(Calendar.MONTH));
		cal.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
		cal.layout(0, 0, 700, 700);
		cal.draw(new Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888)));
		// 1 March 2024 is a Friday: the 4th sits in the second week row, second column
		float x = 100 * 1 + 50, y = 100 * 2 + 50;
		long t = SystemClock.uptimeMillis();
		cal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		cal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getCurrentItem() == 0;
			}
		}));

		final AloneReportActivity alone = Robolectric.buildActivity(AloneReportActivity.class, new Intent()
				.putExtra(MainActivity.WHOSE_REPORT, MainActivity.AloneReport_Day).putExtra(MainActivity.AloneReportDayTime, NIGHT1))
				.setup().get();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				DaySummaryFragment f = ReportNights.find(alone.getSupportFragmentManager(), DaySummaryFragment.class);
				return f != null && f.getView().findViewById(R.id.ll_score).getVisibility() == View.VISIBLE;
			}
		}));
	}
}
