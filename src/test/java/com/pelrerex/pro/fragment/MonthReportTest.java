package com.pelrerex.pro.fragment;


import android.content.Intent;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.steward.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;


/** Job 15: three nights of one month show in the month report and its comment page. */
@RunWith(RobolectricTestRunner.class)
public class MonthReportTest {

	// Monday 2024-03-04 23:00 UTC+8
	private static final int MONDAY = 1709564400;
	// Friday 2024-03-01 00:30 UTC+8, still February in UTC
	private static final int FIRST = 1709224200;

	private final TimeZone phone = TimeZone.getDefault();

	@Before
	public void hosts() throws Exception {
		AppHosts.use();
	}

	@After
	public void phoneZone() {
		TimeZone.setDefault(phone);
	}

	@Test
	public void monthBrowseAndComment() throws Exception {
		// the nights are read in the zone they were recorded in, not the phone's
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		int me = ReportNights.login();
		int total = ReportNights.store(me, FIRST, 180).getDuration();
		for (int i = 0; i < 3; i++) {
			Analysis a = ReportNights.store(me, MONDAY + i * 86400, 420 + 30 * i);
			total += a.getDuration();
		}
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.WHOSE_REPORT, MainActivity.Report_month)).setup().get();
		WeekReportTest.waitShown(main, MonthBrowseFragment.class, R.id.tv_month_hours, String.valueOf(total / 4 / 60));

		main.findViewById(R.id.rb_right_report).performClick();
		WeekReportTest.waitShown(main, MonthCommFragment.class, R.id.tv_comm_comment, null);
	}
}
