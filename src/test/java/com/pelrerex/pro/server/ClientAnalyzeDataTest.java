package com.pelrerex.pro.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garsatix.helper.SleepAnalysis;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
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

	/** A night of the given minutes: awake in bed (raised heart rate) for the first ones, then calm, restless at the end. */
	private static Detail night(int minutes, int awake, int turnOverAt) {
		byte[] breath = new byte[minutes];
		short[] heart = new short[minutes];
		byte[] status = new byte[minutes];
		byte[] statusValue = new byte[minutes];
		for (int i = 0; i < minutes; i++) {
			boolean restless = i < awake || i >= minutes - 20;
			breath[i] = (byte) (restless ? 18 : 13 + (i / 40) % 3);
			heart[i] = (short) (restless ? 80 : 58 + (i / 30) % 6);
			if (i >= minutes - 20 && i % 4 == 0) {
				status[i] = 4;
				statusValue[i] = 6;
			}
		}
		if (turnOverAt >= 0) {
			status[turnOverAt] = 6;
			statusValue[turnOverAt] = 2;
		}
		Detail d = new Detail();
		d.setBreathRate(breath);
		d.setHeartRate(heart);
		d.setStatus(status);
		d.setStatusValue(statusValue);
		return d;
	}

	private static Summary summary(int source, int start) {
		Summary summ = new Summary();
		summ.setStartTime(start);
		summ.setTimezone(8f);
		summ.setTimeStep(60);
		summ.setSource(source);
		return summ;
	}

	@Test
	public void turnOverAfterLyingAwakeKeepsTheFallAsleepPoint() {
		// 40 minutes awake in bed, then a turn-over and calm sleep: asleep after the turn-over
		for (int source : new int[] { 1, 3 }) {
			SleepAnalysis a = DayServer.anysisList(summary(source, START), night(MINUTES, 40, 40), (byte) 1);
			assertEquals(42, a.MdFallasleepTime);
		}
	}

	@Test
	public void shortLateNightLosesTwentyForTimeLatencyAndStart() {
		// a pillow night from 00:10, 360 minutes long: only time, latency and start cost, 20 together
		SleepAnalysis a = DayServer.anysisList(summary(3, START + 70 * 60), night(360, 30, -1), (byte) 1);
		assertEquals(20, a.md_sleep_time_decrease_scale + a.md_fall_asleep_time_decrease_scale
				+ a.md_start_time_decrease_scale);
		assertEquals(80, a.QualityScale);
	}

	@Test
	public void halfHourZoneNightKeepsTheBedtimeOfItsClock() {
		// 23:40 on the clock in UTC+8, and the same night at 23:40 in UTC+5:30
		int start = 1709566800;
		ReportNights.store(MEMBER, start, MINUTES);
		Summary query = new Summary();
		query.setMemberId(MEMBER);
		query.setStartTime(start);
		DayServer.DataBean bean = new DayServer().findDayData(query, false, (byte) 0, (byte) 1);
		Summary india = new Summary();
		india.setStartTime(start + 9000);
		india.setTimezone(5.5f);
		india.setTimeStep(60);
		india.setSource(1);

		SleepAnalysis here = DayServer.anysisList(bean.getSumm(), bean.getDetail(), (byte) 1);
		SleepAnalysis there = DayServer.anysisList(india, bean.getDetail(), (byte) 1);
		assertEquals(here.md_start_time_decrease_scale, there.md_start_time_decrease_scale);
		assertEquals(here.QualityScale, there.QualityScale);
	}
}
