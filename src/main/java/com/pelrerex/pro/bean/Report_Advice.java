package com.pelrerex.pro.bean;

import com.pelrerex.pro.server.impl.SleepAdviceVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A week or month report's comment and the risk advices behind it.
 */
public class Report_Advice {
	private String comment;
	private List<SleepAdviceVo> risks = new ArrayList<SleepAdviceVo>();

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<SleepAdviceVo> getRisks() {
		return risks;
	}
}
