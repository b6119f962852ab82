/*
 * ORMLite entity for the "summary" table: device and member owners, start time, record count and
 * step, time zone, score, calendar fields, source and an algorithm version string. Timing values
 * are derived from recordCount and timeStep, so both must be set before getEndTime or getDuration
 * mean anything. Every other member is a plain accessor.
 */
package com.pelrerex.pro.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Summary.TNAME)
public class Summary {
	public static final String TNAME = "summary";
	
	/**
	 * generatedId lets ORMLite assign the key on insert, so id stays 0 until the row is created.
	 */
	@DatabaseField(generatedId=true)
	private int id;
	
	@DatabaseField()
	private String deviceId;

	@DatabaseField
	private int memberId;

	@DatabaseField
	private int recordCount;

	@DatabaseField
	private int startTime;

	@DatabaseField
	private int stopMode;

	@DatabaseField
	private int timeStep;

	@DatabaseField
	private float timezone;

	@DatabaseField
	private int score;

	@DatabaseField
	private short year;

	@DatabaseField
	private byte month;

	@DatabaseField
	private byte week;

	@DatabaseField
	private byte day;
	
	@DatabaseField
	private short weekYear;

	@DatabaseField
	private int source;
	
	@DatabaseField
	private String arithmeticVer;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getStartTime() {
		return startTime;
	}

	/**
	 * End is start plus recordCount steps, in startTime's units. For example, startTime 1000,
	 * recordCount 480 and timeStep 60 give 1000 + 28800 = 29800. With a zero timeStep the end
	 * equals the start.
	 */
	public int getEndTime() {
		return startTime + (recordCount*timeStep);
	}
	
	/**
	 * Uses the raw timeStep, not getRecordStep. So recordCount 480 with timeStep 0 yields 0, even
	 * though getRecordStep reports 60 for the same row.
	 */
	public int getDuration(){
		return recordCount*timeStep;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getStopMode() {
		return stopMode;
	}

	public void setStopMode(int stopMode) {
		this.stopMode = stopMode;
	}

	public int getTimeStep() {
		return timeStep;
	}

	public void setTimeStep(int timeStep) {
		this.timeStep = timeStep;
	}

	/** Seconds per record: timeStep, or 60 when the record holds none. */
	public int getRecordStep() {
		// Any non-positive step falls back: timeStep 0 or -5 both give 60.
		return timeStep > 0 ? timeStep : 60;
	}

	public float getTimezone() {
		return timezone;
	}

	public void setTimezone(float timezone) {
		this.timezone = timezone;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public short getYear() {
		return year;
	}

	public void setYear(short year) {
		this.year = year;
	}

	public byte getMonth() {
		return month;
	}

	public void setMonth(byte month) {
		this.month = month;
	}

	public byte getDay() {
		return day;
	}

	public void setDay(byte day) {
		this.day = day;
	}

	public byte getWeek() {
		return week;
	}

	public void setWeek(byte week) {
		this.week = week;
	}

	/**
	 * Only some columns appear; id, stopMode, week, weekYear, source and arithmeticVer are
	 * omitted.
	 */
	public String toString() {
		return "deviceId:"+deviceId+",memId:"+memberId+",rCount:"+recordCount+","
				+ "stime:"+startTime+",y:"+year+",m:"+month+",d:"+day+","
				+ "score:"+score+",timestep:"+timeStep+",timezone:"+timezone;
	}

	public short getWeekYear() {
		return weekYear;
	}

	public void setWeekYear(short weekYear) {
		this.weekYear = weekYear;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getArithmeticVer() {
		return arithmeticVer;
	}

	public void setArithmeticVer(String arithmeticVer) {
		this.arithmeticVer = arithmeticVer;
	}

}
