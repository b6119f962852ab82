package com.pelrerex.pro.server;

import com.jjoe64.graphview.GraphView.GraphViewData;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

/**
 * Week and month report data from the stored nights (records of at least 3 hours).
 */
public class WeekServer {

	private List<Summary> getNights(int memberId) {
		List<Summary> nights = new ArrayList<Summary>();
		List<Summary> all = new SummaryDao().getAllSummary(memberId);
		if (all != null) {
			for (Summary summ : all) {
				if (SleepUtil.judgeNight(summ.getRecordCount() * summ.getRecordStep())) {
					nights.add(summ);
				}
			}
		}
		return nights;
	}

	/**
	 * The nights of the week (year*100+week as the summaries keep it), oldest first, each with
	 * its detail and analysis; a night not yet analysed is analysed and stored now.
	 */
	public List<DayServer.DataBean> queryWeekData(int year, int week, int memberId, byte sex) {
		List<DayServer.DataBean> list = new ArrayList<DayServer.DataBean>();
		DayServer dayServer = new DayServer();
		for (Summary summ : getNights(memberId)) {
			if (summ.getWeekYear() == year && summ.getWeek() == week) {
				DayServer.DataBean bean = dayServer.findDayData(summ, true, (byte) 0, sex);
				if (bean != null) {
					list.add(bean);
				}
			}
		}
		return list;
	}

	/**
	 * The weeks (year*100+week) or months (year*100+month) that hold a night, ascending.
	 */
	public List<Integer> queryExitDataOfDate(int memberId, boolean isWeek) {
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (Summary summ : getNights(memberId)) {
			set.add(isWeek ? summ.getWeekYear() * 100 + summ.getWeek() : summ.getYear() * 100 + summ.getMonth());
		}
		return new ArrayList<Integer>(set);
	}

	/**
	 * One bar a night for the week graph: x is the day (1 Monday .. 7 Sunday), y the hour of day
	 * (hours before noon count from the day before, so 1:30 is 25.5 on the day before), one point
	 * where the sleep stage changes with the stage + 1 as its type, and a last point at the end of
	 * the night.
	 */
	public List<GraphViewData[]> SleepInfo2GraphData(List<DayServer.DataBean> datas) {
		List<GraphViewData[]> list = new ArrayList<GraphViewData[]>();
		if (datas == null) {
			return list;
		}
		for (DayServer.DataBean bean : datas) {
			Summary summ = bean.getSumm();
			Detail detail = bean.getDetail();
			if (summ == null) {
				continue;
			}
			Calendar c = TimeUtill.getCalendar(summ.getTimezone());
			c.setTimeInMillis(summ.getStartTime() * 1000L);
			int x = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			double start = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0;
			if (start < 12) {
				start += 24;
				x = (x + 5) % 7 + 1;
			}
			int step = summ.getRecordStep();
			byte[] stages = detail == null ? null : detail.getSleepState();
			List<GraphViewData> points = new ArrayList<GraphViewData>();
			int last = -1;
			if (stages != null) {
				for (int i = 0; i < stages.length; i++) {
					if (stages[i] != last) {
						last = stages[i];
						points.add(new GraphViewData(x, start + i * step / 3600.0, last + 1));
					}
				}
			}
			if (points.isEmpty()) {
				points.add(new GraphViewData(x, start, 1));
			}
			points.add(new GraphViewData(x, start + summ.getRecordCount() * step / 3600.0, last + 1));
			list.add(points.toArray(new GraphViewData[points.size()]));
		}
		return list;
	}
}
