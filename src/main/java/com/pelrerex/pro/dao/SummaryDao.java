package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.utils.TimeUtill;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Night summaries. A "night" is a record of at least 3 hours (recordCount records of timeStep
 * seconds, 60 when unset), as SleepUtil.judgeNight counts it.
 */
public class SummaryDao {
	private static final int NIGHT_SECONDS = 3 * 3600;
	private Dao<Summary, Integer> dao;

	public SummaryDao() {
		try {
			dao = DataBaseHelper.getHelper().getDao(Summary.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves the summary in place of any stored one of the same member and start time, with its
	 * date parts (year, month, day, week) taken in the summary's own time zone (hours).
	 */
	public void create(Summary summ) throws SQLException {
		Calendar c = DataBaseHelper.calendar(summ.getStartTime(), summ.getTimezone());
		summ.setYear((short) c.get(Calendar.YEAR));
		summ.setMonth((byte) (c.get(Calendar.MONTH) + 1));
		summ.setDay((byte) c.get(Calendar.DAY_OF_MONTH));
		short[] s = TimeUtill.getSleepTimeInfo(summ.getStartTime(), summ.getTimezone());
		summ.setWeekYear(s[0]);
		summ.setWeek((byte) s[2]);
		DataBaseHelper.deleteSame(dao, summ.getMemberId(), summ.getStartTime());
		dao.create(summ);
	}

	public Summary queryData(int memberId, int startTime) {
		try {
			return dao.queryBuilder().where().eq("memberId", memberId).and()
					.eq("startTime", startTime).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The member's latest record (latest night if night), or null.
	 */
	public Summary queryLastData(int memberId, boolean night) {
		return queryNear(memberId, Integer.MAX_VALUE, false, night);
	}

	/**
	 * The record before startTime, or null.
	 */
	public Summary queryLastDataByStartTime(int memberId, int startTime, boolean night) {
		return queryNear(memberId, startTime, false, night);
	}

	/**
	 * The record after startTime, or null.
	 */
	public Summary queryNextDataByStartTime(int memberId, int startTime, boolean night) {
		return queryNear(memberId, startTime, true, night);
	}

	private Summary queryNear(int memberId, int startTime, boolean next, boolean night) {
		try {
			QueryBuilder<Summary, Integer> qb = dao.queryBuilder();
			Where<Summary, Integer> w = qb.where().eq("memberId", memberId).and();
			if (next) {
				w.gt("startTime", startTime);
			} else {
				w.lt("startTime", startTime);
			}
			if (night) {
				// the argument reaches SQLite as text, so it is cast back to a number
				w.and().raw("recordCount * (CASE WHEN timeStep > 0 THEN timeStep ELSE 60 END)"
						+ " >= CAST(? AS INTEGER)", new SelectArg(SqlType.INTEGER, NIGHT_SECONDS));
			}
			qb.orderBy("startTime", next);
			return qb.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * All of the member's records, oldest first.
	 */
	public List<Summary> getAllSummary(int memberId) {
		try {
			return dao.queryBuilder().orderBy("startTime", true).where().eq("memberId", memberId)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The member's records of the last 30 days, oldest first.
	 */
	public List<Summary> getLastMonthData(int memberId) {
		int from = (int) (System.currentTimeMillis() / 1000) - 30 * 24 * 3600;
		try {
			return dao.queryBuilder().orderBy("startTime", true).where().eq("memberId", memberId)
					.and().ge("startTime", from).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The weeks of the given week-year in which the member has a record, ascending, as
	 * year*100+week: the keys of the report calendar's cells.
	 */
	public List<Integer> getWeekWithData(int year, int memberId) {
		return distinct("week", "weekYear", year, memberId);
	}

	/**
	 * The months (1..12) of the given year in which the member has a record, ascending, as
	 * year*100+month.
	 */
	public List<Integer> getMonthWithData(int year, int memberId) {
		return distinct("month", "year", year, memberId);
	}

	private List<Integer> distinct(String column, String yearColumn, int year, int memberId) {
		List<Integer> list = new ArrayList<Integer>();
		try {
			List<Summary> rows = dao.queryBuilder().distinct().selectColumns(column)
					.orderBy(column, true).where().eq("memberId", memberId).and()
					.eq(yearColumn, year).query();
			for (Summary s : rows) {
				list.add(year * 100 + ("week".equals(column) ? (int) s.getWeek() : (int) s.getMonth()));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
}
