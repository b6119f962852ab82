package com.pelrerex.pro.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A history upload that failed, kept to be sent again.
 */
@DatabaseTable(tableName = "uphistoryerr")
public class UpHistorysErr {
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int memberId;
	@DatabaseField
	private String historyJson;

	public int getId() {
		return id;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public String getHistoryJson() {
		return historyJson;
	}

	public void setHistoryJson(String historyJson) {
		this.historyJson = historyJson;
	}
}
