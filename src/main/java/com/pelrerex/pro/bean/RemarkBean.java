package com.pelrerex.pro.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user's remark on one night, keyed by member and start time. state 0 means in step with the
 * server.
 */
@DatabaseTable(tableName = "remark")
public class RemarkBean {
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int memberId;
	@DatabaseField
	private int startTime;
	@DatabaseField
	private String remark;
	@DatabaseField
	private int state;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
