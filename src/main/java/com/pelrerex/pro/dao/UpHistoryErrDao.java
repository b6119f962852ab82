package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.pelrerex.pro.bean.UpHistorysErr;

import java.sql.SQLException;
import java.util.List;

/**
 * History uploads that failed, to be sent again.
 */
public class UpHistoryErrDao {
	private Dao<UpHistorysErr, Integer> dao;

	public UpHistoryErrDao() {
		try {
			dao = DataBaseHelper.getHelper().getDao(UpHistorysErr.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void create(UpHistorysErr err) {
		try {
			dao.create(err);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<UpHistorysErr> queryDataByMemeberId(int memberId) {
		try {
			return dao.queryBuilder().where().eq("memberId", memberId).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void delete(int id) {
		try {
			dao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
