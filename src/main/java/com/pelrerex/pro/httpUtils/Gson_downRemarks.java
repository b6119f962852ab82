package com.pelrerex.pro.httpUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelrerex.pro.bean.RemarkBean;

import java.util.List;

/**
 * The remark download reply: {status, msg, data:{recordList, targetPage, totalPages}}; parse gives
 * null for an empty or unparsable reply.
 */
public class Gson_downRemarks {
	private int status;
	private String msg;
	private Data data;

	public static class Data {
		private List<RemarkBean> recordList;
		private int targetPage;
		private int totalPages;

		public List<RemarkBean> getRecordList() {
			return recordList;
		}

		public int getTargetPage() {
			return targetPage;
		}

		public int getTotalPages() {
			return totalPages;
		}
	}

	public static Gson_downRemarks parse(String json) {
		try {
			return new Gson().fromJson(json, Gson_downRemarks.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Data getData() {
		return data;
	}
}
