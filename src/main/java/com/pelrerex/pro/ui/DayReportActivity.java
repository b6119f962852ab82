/*
 * Shows one day's report inside a ViewReprot that holds a summary fragment and a detail fragment,
 * both given the sleep time read from the DayReportShouSLeepTime extra (0 when absent).
 */
package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.pelrerex.pro.fragment.DayDetailFragment;
import com.pelrerex.pro.fragment.DaySummaryFragment;
import com.pelrerex.pro.view.ViewReprot;
import com.pelrerex.steward.R;

public class DayReportActivity extends BaseFragActivity {
	public static final String DayReportShouSLeepTime = "DayReportShouSLeepTime";
	private ViewReprot viewReport;
	private int findSleepTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		findSleepTime = getIntent().getIntExtra(DayReportShouSLeepTime, 0);
		viewReport = (ViewReprot) findViewById(R.id.viewReport);

		// Returning true consumes every touch on viewReport, so the view's own touch handling
		// never runs.
		viewReport.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}


	public void initReport_Summ() {
		// Summ 是摘要的意思
		DaySummaryFragment summFrag = new DaySummaryFragment();
		summFrag.setFindSleepTime(findSleepTime);
		viewReport.replaceFragment(getSupportFragmentManager(), summFrag,
				true);
		// Both fragments get the same time; the summary is added with true and the detail with
		// false.
		DayDetailFragment detail = new DayDetailFragment();
		detail.setFindSleepTime(findSleepTime);
		viewReport.replaceFragment(getSupportFragmentManager(), detail, false);
		viewReport.myRequestFocus();
	}
}
