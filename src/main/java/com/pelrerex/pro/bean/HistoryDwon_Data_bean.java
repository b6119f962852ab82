package com.pelrerex.pro.bean;

/**
 * One recording of the history download.
 */
public class HistoryDwon_Data_bean {
	private Summary summary;
	private Detail detail;
	private Analysis analysis;

	public Summary getSummary() {
		return summary;
	}

	public Detail getDetail() {
		return detail;
	}

	public Analysis getAnalysis() {
		return analysis;
	}
}
