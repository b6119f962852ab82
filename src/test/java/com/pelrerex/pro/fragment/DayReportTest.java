package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Job 13: a stored night shows its summary, score and points, and detail graphs; a nap its summary. */
@RunWith(RobolectricTestRunner.class)
public class DayReportTest {

	// 2024-03-04 23:00 UTC+8, and a nap the next afternoon
	private static final int NIGHT = 1709564400;
	private static final int NAP = NIGHT + 15 * 3600;

	@Before
	public void hosts() throws Exception {
		AppHosts.use();
	}

	@Test
	public void nightAndNapReports() throws Exception {
		int me = ReportNights.login();
		assertNotNull(ReportNights.store(me, NIGHT, 480));
		ReportNights.store(me, NAP, 90);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.WHOSE_REPORT, MainActivity.Report_Day)).setup().get();
		final DaySummaryFragment[] summ = new DaySummaryFragment[1];
		final DayDetailFragment[] detail = new DayDetailFragment[1];
		final DaySmallSleepFragment[] nap = new DaySmallSleepFragment[1];
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				summ[0] = ReportNights.find(main.getSupportFragmentManager(), DaySummaryFragment.class);
				detail[0] = ReportNights.find(main.getSupportFragmentManager(), DayDetailFragment.class);
				nap[0] = ReportNights.find(main.getSupportFragmentManager(), DaySmallSleepFragment.class);
				return summ[0] != null && detail[0] != null && nap[0] != null
						&& shown(summ[0], R.id.ll_hasData) && shown(detail[0], R.id.ll_hasData) && shown(nap[0], R.id.ll_hasData);
			}
		}));
		assertTrue(shown(summ[0], R.id.ll_score));
		assertTrue(((ListView) detail[0].getView().findViewById(R.id.listview)).getAdapter().getCount() > 0);

		summ[0].getView().findViewById(R.id.tv_score).performClick();
		assertTrue(DaySummaryScorePoint.ScorePointShowing);
	}

	private static boolean shown(android.support.v4.app.Fragment f, int id) {
		return f.getView().findViewById(id).getVisibility() == View.VISIBLE;
	}
}
