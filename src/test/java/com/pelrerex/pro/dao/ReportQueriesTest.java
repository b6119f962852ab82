package com.pelrerex.pro.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.SQLException;

/**
 * The day report's lookups (DayServer.findDayData over the DAOs): a night saved with its summary,
 * detail and analysis comes back by member and time, and as latest, previous and next; night
 * mode skips naps.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportQueriesTest {

	// 2024-03-04 22:00 UTC+8, a nap the next afternoon, and the night after
	private static final int NIGHT1 = 1709560800;
	private static final int NAP = NIGHT1 + 86400 + 14 * 3600;
	private static final int NIGHT2 = NIGHT1 + 2 * 86400;

	private void saveNight(int memberId, int startTime, int records, int score) throws SQLException {
		Summary summ = new Summary();
		summ.setMemberId(memberId);
		summ.setStartTime(startTime);
		summ.setRecordCount(records);
		summ.setTimeStep(60);
		summ.setTimezone(8f);
		summ.setScore(score);
		new SummaryDao().create(summ);

		Detail d = new Detail();
		d.setMemberId(memberId);
		d.setStartTime(startTime);
		d.setHeartRate(new short[] { 60, 130, (short) score });
		d.setBreathRate(new byte[] { 14, 15, 16 });
		d.setStatus(new byte[] { 0, 2, 0 });
		d.setStatusValue(new byte[] { 0, 5, 0 });
		d.setSleepState(new byte[] { 1, 3, 2 });
		new DetailDao().create(d, 8f);

		Analysis a = new Analysis();
		a.setMemberId(memberId);
		a.setStartTime(startTime);
		a.setScale(score);
		new AnalysisDao().create(a, 8f);
	}

	private static Summary at(int memberId, int startTime) {
		Summary s = new Summary();
		s.setMemberId(memberId);
		s.setStartTime(startTime);
		return s;
	}

	private static int find(DayServer server, int memberId, int startTime, int findState) {
		DayServer.DataBean bean = server.findDayData(at(memberId, startTime), false,
				(byte) findState, (byte) 1);
		return bean == null ? -1 : bean.getSumm().getStartTime();
	}

	@Test
	public void savedNightComesBackByMemberTimeLastPreviousAndNext() throws SQLException {
		saveNight(7, NIGHT1, 480, 81);
		saveNight(7, NAP, 60, 50);
		saveNight(7, NIGHT2, 420, 90);
		saveNight(8, NIGHT2 + 600, 420, 40);

		DayServer.DataBean bean = new DayServer().findDayData(at(7, NIGHT1), false, (byte) 0,
				(byte) 1);
		assertEquals(81, bean.getSumm().getScore());
		assertEquals(3, bean.getSumm().getMonth());
		assertEquals(4, bean.getSumm().getDay());
		assertArrayEquals(new short[] { 60, 130, 81 }, bean.getDetail().getHeartRate());
		assertArrayEquals(new byte[] { 14, 15, 16 }, bean.getDetail().getBreathRate());
		assertArrayEquals(new byte[] { 0, 5, 0 }, bean.getDetail().getStatusValue());
		assertArrayEquals(new byte[] { 1, 3, 2 }, bean.getDetail().getSleepState());
		assertEquals(81, bean.getAnaly().getScale());

		DayServer all = new DayServer();
		DayServer nights = new DayServer(true);
		assertEquals(NIGHT2, find(all, 7, 0, -2));
		assertEquals(NAP, find(all, 7, NIGHT2, -1));
		assertEquals(NIGHT1, find(nights, 7, NIGHT2, -1));
		assertEquals(NAP, find(all, 7, NIGHT1, 1));
		assertEquals(NIGHT2, find(nights, 7, NIGHT1, 1));
		assertEquals(-1, find(all, 7, NIGHT2, 1));
		assertEquals(-1, find(all, 7, NIGHT1, -1));
		assertEquals(-1, find(all, 8, NIGHT2, 0));
		assertEquals("[202403]", new SummaryDao().getMonthWithData(2024, 7).toString());
	}

	@Test
	public void savingTheSameNightAgainReplacesIt() throws SQLException {
		saveNight(7, NIGHT1, 480, 81);
		saveNight(7, NIGHT1, 480, 85);

		assertEquals(1, new SummaryDao().getAllSummary(7).size());
		DayServer server = new DayServer();
		assertEquals(85, server.getSummary(7, NIGHT1).getScore());
		assertEquals(85, server.getDetail(7, NIGHT1).getHeartRate()[2]);
		assertEquals(85, server.getAnalysis(7, NIGHT1).getScale());
		assertNull(server.getSummary(7, NIGHT1 + 1));
	}
}
