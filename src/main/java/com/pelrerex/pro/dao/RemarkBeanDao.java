package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.pelrerex.pro.bean.RemarkBean;

import java.sql.SQLException;

/**
 * Night remarks.
 */
public class RemarkBeanDao {
	private Dao<RemarkBean, Integer> dao;

	public RemarkBeanDao() {
		try {
			dao = DataBaseHelper.getHelper().getDao(RemarkBean.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves the remark for the member in place of one of the same start time.
	 */
	public void insert(RemarkBean bean, int memberId) {
		bean.setMemberId(memberId);
		try {
			DataBaseHelper.deleteSame(dao, memberId, bean.getStartTime());
			bean.setId(0);
			dao.create(bean);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
