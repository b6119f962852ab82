package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.WeekServer;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jjoe64.graphview.GraphView.GraphViewData;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Job 14: three nights of one week show in the week report and its comment page. */
@RunWith(RobolectricTestRunner.class)
public class WeekReportTest {

	// Monday 2024-03-04 23:00 UTC+8
	private static final int MONDAY = 1709564400;

	@Before
	public void hosts() throws Exception {
		AppHosts.use();
	}

	@Test
	public void weekBrowseAndComment() throws Exception {
		int me = ReportNights.login();
		int total = 0;
		for (int i = 0; i < 3; i++) {
			Analysis a = ReportNights.store(me, MONDAY + i * 86400, 420 + 30 * i);
			total += a.getDuration();
		}
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.WHOSE_REPORT, MainActivity.Report_week)).setup().get();
		waitShown(main, WeekBrowseFragment.class, R.id.tv_week_hours, String.valueOf(total / 3 / 60));

		main.findViewById(R.id.rb_right_report).performClick();
		waitShown(main, WeekCommFragment.class, R.id.tv_comm_comment, null);
	}

	@Test
	public void nightAfterMidnightStandsOnTheDayBefore() {
		Summary summ = new Summary();
		summ.setStartTime(MONDAY + 2 * 3600 + 1800);
		summ.setTimezone(8f);
		summ.setRecordCount(60);
		DayServer.DataBean bean = new DayServer.DataBean();
		bean.setSumm(summ);
		GraphViewData first = new WeekServer().SleepInfo2GraphData(Arrays.asList(bean)).get(0)[0];
		// Tuesday 1:30 is 25.5 h of Monday
		assertEquals(1, first.valueX, 0);
		assertEquals(25.5, first.valueY, 0.001);
	}

	/** Waits for the report fragment of the class to show its data and in the view textId the text (any if null). */
	static void waitShown(final MainActivity main, final Class<?> type, final int textId, final String text) throws Exception {
		assertTrue(type.getSimpleName(), AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				android.support.v4.app.Fragment frag = (android.support.v4.app.Fragment) ReportNights.find(main.getSupportFragmentManager(), type);
				if (frag == null || frag.getView().findViewById(R.id.ll_hasData).getVisibility() != View.VISIBLE) {
					return false;
				}
				String shown = ((TextView) frag.getView().findViewById(textId)).getText().toString();
				return text == null ? shown.length() > 0 : shown.equals(text);
			}
		}));
	}
}
