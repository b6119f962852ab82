package com.pelrerex.pro.bean;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The per-sample arrays of one recording (one entry per timeStep). The table keeps member and
 * start time as columns and all arrays as the JSON of toJson in saveInfo; DetailDao reads them
 * back. Also the "detail" object of the history download.
 */
@DatabaseTable(tableName = Detail.TNAME)
public class Detail {
	public static final String TNAME = "detail";

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int memberId;
	@DatabaseField
	private int startTime;
	@DatabaseField
	private String saveInfo;

	private short[] heartRate;
	private byte[] breathRate;
	private byte[] status;
	private byte[] statusValue;
	private byte[] sleepState;
	private int[] eTemp;
	private int[] eHumidity;
	private int[] eLight;
	private int[] eNoise;
	private int[] eCo2;
	private int[] mTemp;
	private int[] mHumidity;

	/**
	 * The detail's arrays as JSON (saveInfo left out), the form DetailDao parses back.
	 */
	public String toJson(Detail d) {
		String save = d.saveInfo;
		d.saveInfo = null;
		String json = new Gson().toJson(d);
		d.saveInfo = save;
		return json;
	}

	public int getId() {
		return id;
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

	public String getSaveInfo() {
		return saveInfo;
	}

	public void setSaveInfo(String saveInfo) {
		this.saveInfo = saveInfo;
	}

	public short[] getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(short[] heartRate) {
		this.heartRate = heartRate;
	}

	public byte[] getBreathRate() {
		return breathRate;
	}

	public void setBreathRate(byte[] breathRate) {
		this.breathRate = breathRate;
	}

	public byte[] getStatus() {
		return status;
	}

	public void setStatus(byte[] status) {
		this.status = status;
	}

	public byte[] getStatusValue() {
		return statusValue;
	}

	public void setStatusValue(byte[] statusValue) {
		this.statusValue = statusValue;
	}

	public byte[] getSleepState() {
		return sleepState;
	}

	public void setSleepState(byte[] sleepState) {
		this.sleepState = sleepState;
	}

	public int[] geteTemp() {
		return eTemp;
	}

	public void seteTemp(int[] eTemp) {
		this.eTemp = eTemp;
	}

	public int[] geteHumidity() {
		return eHumidity;
	}

	public void seteHumidity(int[] eHumidity) {
		this.eHumidity = eHumidity;
	}

	public int[] geteLight() {
		return eLight;
	}

	public void seteLight(int[] eLight) {
		this.eLight = eLight;
	}

	public int[] geteNoise() {
		return eNoise;
	}

	public void seteNoise(int[] eNoise) {
		this.eNoise = eNoise;
	}

	public int[] geteCo2() {
		return eCo2;
	}

	public void seteCo2(int[] eCo2) {
		this.eCo2 = eCo2;
	}

	public int[] getmTemp() {
		return mTemp;
	}

	public void setmTemp(int[] mTemp) {
		this.mTemp = mTemp;
	}

	public int[] getmHumidity() {
		return mHumidity;
	}

	public void setmHumidity(int[] mHumidity) {
		this.mHumidity = mHumidity;
	}

	@Override
	public String toString() {
		return "Detail[memberId:" + memberId + ",startTime:" + startTime + ",len:"
				+ (breathRate == null ? -1 : breathRate.length) + "]";
	}
}
