package com.pelrerex.pro.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.ui.SleepApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A history download reply, parsed by Gson into its beans and stored by
 * HistoryDataServer.parseAndInsert for the current member.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDwonTest {

	private static final int START = 1709560800;

	@Test
	public void historyReplyIsParsedAndStoredForTheCurrentMember() {
		String json = "{\"status\":0,\"msg\":\"\",\"data\":{\"recordCount\":1,\"totalPages\":3,"
				+ "\"recordList\":[{\"summary\":{\"deviceId\":\"Z1AB\",\"recordCount\":3,"
				+ "\"startTime\":" + START + ",\"timeStep\":60,\"timezone\":28800,\"source\":1},"
				+ "\"detail\":{\"startTime\":" + START + ",\"heartRate\":[61,130,58],\"breathRate\":[14,15,16],"
				+ "\"status\":[0,2,0],\"statusValue\":[0,5,0],\"eTemp\":[21,22,22]},"
				+ "\"analysis\":{\"startTime\":" + START + ",\"scale\":83,\"duration\":420,\"avgHeartRate\":255,"
				+ "\"sleepState\":[1,3,2]}}]}}";
		HistoryDwon his = HistoryDwon.parse(json);
		assertEquals(1, his.getData().getRecordCount());
		assertEquals(3, his.getData().getTotalPages());
		assertEquals(-1, his.getData().getRecordList().get(0).getAnalysis().getAvgHeartRate());

		SleepApplication.getScreenManager().setCurrentUserMemberID(7);
		new HistoryDataServer(0).parseAndInsert(json);

		DayServer server = new DayServer();
		Summary summ = server.getSummary(7, START);
		assertEquals("Z1AB", summ.getDeviceId());
		assertEquals(8f, summ.getTimezone(), 0f);
		assertEquals(83, summ.getScore());
		Detail detail = server.getDetail(7, START);
		assertArrayEquals(new short[] { 61, 130, 58 }, detail.getHeartRate());
		assertArrayEquals(new byte[] { 0, 5, 0 }, detail.getStatusValue());
		assertArrayEquals(new int[] { 21, 22, 22 }, detail.geteTemp());
		assertArrayEquals(new int[0], detail.geteCo2());
		assertArrayEquals(new byte[] { 1, 3, 2 }, detail.getSleepState());
		assertEquals(83, server.getAnalysis(7, START).getScale());
		assertEquals(START, new SleepDataRemarkDao().getSleepData(7));
		assertEquals("", new SleepDataRemarkDao().SleepDataLost(3, 0, 7));
	}

	@Test
	public void replyThatIsNotJsonStoresNothing() {
		SleepApplication.getScreenManager().setCurrentUserMemberID(7);
		new HistoryDataServer(0).parseAndInsert("<html>502</html>");

		assertNull(HistoryDwon.parse("").getData());
		assertNull(new DayServer().getSummarybyLast(7, false));
		assertEquals(0, new SleepDataRemarkDao().getSleepData(7));
	}
}
