package com.pelrerex.pro.bean;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

/**
 * The history download reply: {status, msg, data:{recordCount, totalPages, recordList}}.
 */
public class HistoryDwon {
	private int status;
	private String msg;
	private Data data;

	public static class Data {
		private int recordCount;
		private int totalPages;
		private List<HistoryDwon_Data_bean> recordList;

		public int getRecordCount() {
			return recordCount;
		}

		public int getTotalPages() {
			return totalPages;
		}

		public List<HistoryDwon_Data_bean> getRecordList() {
			return recordList;
		}
	}

	/**
	 * An unparsable reply gives a bean with no data.
	 */
	public static HistoryDwon parse(String json) {
		HistoryDwon his = null;
		try {
			his = new Gson().fromJson(json, HistoryDwon.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return his == null ? new HistoryDwon() : his;
	}

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	public Data getData() {
		return data;
	}
}
