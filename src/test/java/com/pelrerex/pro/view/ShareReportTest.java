package com.pelrerex.pro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.fragment.ReportNights;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 18: a report is shared from its share button; the share service stand-in ends it as not shared. */
@RunWith(RobolectricTestRunner.class)
public class ShareReportTest {

	@Before
	public void hosts() throws Exception {
		AppHosts.use();
	}

	@Test
	public void shareTheWeekReport() throws Exception {
		int me = ReportNights.login();
		ReportNights.store(me, 1709564400, 480);
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.WHOSE_REPORT, MainActivity.Report_week)).setup().get();
		main.findViewById(R.id.btn_share).performClick();
		ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = findList(dialog.getWindow().getDecorView());
		assertTrue(list.getAdapter().getCount() >= 2);
		list.performItemClick(list, 0, 0);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(main.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
	}

	private static ListView findList(android.view.View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = findList(g.getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
