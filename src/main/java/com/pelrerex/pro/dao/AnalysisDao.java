package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.utils.TimeUtill;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Night analyses.
 */
public class AnalysisDao {
	private Dao<Analysis, Integer> dao;

	public AnalysisDao() {
		try {
			dao = DataBaseHelper.getHelper().getDao(Analysis.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves the analysis in place of any stored one of the same member and start time, with its
	 * year, month and week taken in the record's time zone (hours).
	 */
	public void create(Analysis analy, float timezone) throws SQLException {
		Calendar c = DataBaseHelper.calendar(analy.getStartTime(), timezone);
		analy.setYear((short) c.get(Calendar.YEAR));
		analy.setMonth((byte) (c.get(Calendar.MONTH) + 1));
		short[] s = TimeUtill.getSleepTimeInfo(analy.getStartTime(), timezone);
		analy.setWeekYear(s[0]);
		analy.setWeek((byte) s[2]);
		DataBaseHelper.deleteSame(dao, analy.getMemberId(), analy.getStartTime());
		dao.create(analy);
	}

	public Analysis queryData(int memberId, int startTime) {
		try {
			return dao.queryBuilder().where().eq("memberId", memberId).and()
					.eq("startTime", startTime).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
