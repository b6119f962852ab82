package com.pelrerex.pro.httpUtils;

import com.pelrerex.pro.bean.RemarkBean;

import java.util.List;

/**
 * The remarks of one upload.
 */
public class Gson_UpRemarks {
	private List<RemarkBean> remarkList;

	public void setRemarkList(List<RemarkBean> remarkList) {
		this.remarkList = remarkList;
	}
}
