package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.RemarkBean;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.DataBaseHelper;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.dao.UpHistoryErrDao;
import com.pelrerex.pro.fragment.ReportNights;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.utils.RemarkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Job 17: a night whose upload failed is sent again; with its remark it comes back to a phone
 * that has neither through the history download screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDownloadTest {

	// 2024-03-04 23:00 UTC+8
	private static final int NIGHT = 1709564400;

	@Before
	public void hosts() throws Exception {
		AppHosts.use();
	}

	@Test
	public void failedUploadResentThenDownloadedWithItsRemark() throws Exception {
		final int me = ReportNights.login();
		SleepApplication app = SleepApplication.getScreenManager();
		// the server unreachable while the night is stored
		app.getSharedPreferences("TestModel", Context.MODE_PRIVATE).edit().putString("WebUrl", "http://127.0.0.1:9").commit();
		app.readSharedPreferences();
		ReportNights.store(me, NIGHT, 480);
		AppHosts.use();
		assertEquals(1, new UpHistoryErrDao().queryDataByMemeberId(me).size());
		new HistoryDataServer().uploadErrHistory(me);
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new UpHistoryErrDao().queryDataByMemeberId(me).isEmpty();
			}
		}));
		assertEquals(1, TestAccounts.post(WebUrlConfig.DOWNLOAD_HISTORYCOUNT, "userId", String.valueOf(me), "startTime", "0",
				"endTime", "0").getJSONObject("data").getInt("count"));
		RemarkBean remark = new RemarkBean();
		remark.setMemberId(me);
		remark.setStartTime(NIGHT);
		remark.setRemark("coffee late");
		assertTrue(new RemarkUtil().uploadRemark(Collections.singletonList(remark), me));

		// a new phone: no local nights or remarks
		DataBaseHelper.getHelper().getDao(Summary.class).deleteBuilder().delete();
		DataBaseHelper.getHelper().getDao(RemarkBean.class).deleteBuilder().delete();
		app.getSharedPreferences("SleepDataRemark", Context.MODE_PRIVATE).edit().clear().commit();

		final DownHistoryActivity down = Robolectric.buildActivity(DownHistoryActivity.class).setup().get();
		assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return down.isFinishing() && DataBaseHelper.getHelper().getDao(RemarkBean.class).countOf() == 1;
			}
		}));
		assertEquals(MainActivity.class.getName(), shadowOf(down).getNextStartedActivity().getComponent().getClassName());
		// it keeps the zone it was recorded in
		assertEquals(8f, new SummaryDao().queryData(me, NIGHT).getTimezone(), 0f);
		List<RemarkBean> got = DataBaseHelper.getHelper().getDao(RemarkBean.class).queryForAll();
		assertEquals("coffee late", got.get(0).getRemark());
		assertEquals(NIGHT, got.get(0).getStartTime());
	}
}
