package com.pelrerex.pro.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bean.UpHistorysErr;
import com.pelrerex.pro.dao.UpHistoryErrDao;
import com.pelrerex.pro.fragment.ReportNights;
import com.pelrerex.pro.ui.SleepApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A night read from a device is analysed, stored and sent; with the server unreachable the record
 * waits among the failed uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientAnalyzeDataTest {

	// 2024-03-04 23:00 UTC+8
	private static final int START = 1709564400;
	private static final int MINUTES = 480;
	private static final int MEMBER = 7;

	@Before
	public void pointHostsAtAClosedLocalPort() {
		SleepApplication app = SleepApplication.getScreenManager();
		app.getSharedPreferences("TestModel", Context.MODE_PRIVATE).edit().putString("WebUrl", "http://127.0.0.1:9").commit();
		app.readSharedPreferences();
		app.setCurrentUserMemberID(MEMBER);
	}

	@Test
	public void deviceNightIsAnalysedStoredAndKeptForUpload() {
		// a night restless at its ends and calm between, analysed by ClientAnalyzeData
		Analysis analy = ReportNights.store(MEMBER, START, MINUTES);
		assertNotNull(analy);

		Summary query = new Summary();
		query.setMemberId(MEMBER);
		query.setStartTime(START);
		DayServer.DataBean bean = new DayServer().findDayData(query, false, (byte) 0, (byte) 1);
		assertNotNull(bean);
		assertEquals(MINUTES, bean.getSumm().getRecordCount());
		assertEquals(analy.getScale(), bean.getSumm().getScore());
		Analysis stored = bean.getAnaly();
		assertNotNull(stored);
		assertEquals(analy.getScale(), stored.getScale());
		assertTrue(stored.getDuration() > 0 && stored.getDuration() <= MINUTES);
		assertEquals(MINUTES, bean.getDetail().getSleepState().length);

		List<UpHistorysErr> waiting = new UpHistoryErrDao().queryDataByMemeberId(MEMBER);
		assertEquals(1, waiting.size());
		assertTrue(waiting.get(0).getHistoryJson().contains(String.valueOf(START)));
	}
}
