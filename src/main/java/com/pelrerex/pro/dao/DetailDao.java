package com.pelrerex.pro.dao;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.pelrerex.pro.bean.Detail;

import java.sql.SQLException;

/**
 * Night details; the arrays are kept as the JSON of Detail.toJson in saveInfo.
 */
public class DetailDao {
	private Dao<Detail, Integer> dao;

	public DetailDao() {
		try {
			dao = DataBaseHelper.getHelper().getDao(Detail.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves the detail in place of any stored one of the same member and start time. saveInfo is
	 * made from the arrays when the caller has not filled it.
	 */
	public void create(Detail detail, float timezone) throws SQLException {
		if (detail.getSaveInfo() == null) {
			detail.setSaveInfo(detail.toJson(detail));
		}
		DataBaseHelper.deleteSame(dao, detail.getMemberId(), detail.getStartTime());
		dao.create(detail);
	}

	/**
	 * The stored detail with its arrays read back, or null.
	 */
	public Detail queryData(int memberId, int startTime) {
		try {
			Detail row = dao.queryBuilder().where().eq("memberId", memberId).and()
					.eq("startTime", startTime).queryForFirst();
			if (row == null || row.getSaveInfo() == null) {
				return row;
			}
			Detail d = new Gson().fromJson(row.getSaveInfo(), Detail.class);
			if (d == null) {
				return row;
			}
			d.setMemberId(memberId);
			d.setStartTime(startTime);
			d.setSaveInfo(row.getSaveInfo());
			return d;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
}
