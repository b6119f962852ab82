package com.pelrerex.pro.bean;

import java.nio.ByteBuffer;

/**
 * One real-time sample from a device: rates, status, environment and device state.
 */
public class RealTimeBean {
	private short heartRate;
	private byte breathRate;
	private byte status;
	private int statusValue;
	private short deviceState;
	private int sleepFlag;
	private int wakeFlag;
	private int raw;
	private int breathRaw;
	private int heartRaw;
	private float eTemp;
	private float eWet;
	private float eNoise;
	private float eLight;

	/**
	 * Layout: 4-byte server time, heart rate, breath rate, status byte, 2-byte status value.
	 */
	public static RealTimeBean byte2RealTimeBean(byte[] b) {
		ByteBuffer buffer = ByteBuffer.wrap(b);
		buffer.getInt();
		RealTimeBean bean = new RealTimeBean();
		bean.setHeartRate((short) (buffer.get() & 0xFF));
		bean.setBreathRate(buffer.get());
		bean.setStatus(buffer.get());
		bean.setStatusValue(buffer.getShort());
		return bean;
	}

	public short getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(short heartRate) {
		this.heartRate = heartRate;
	}

	public void setHeartRate(byte heartRate) {
		this.heartRate = (short) (heartRate & 0xFF);
	}

	public byte getBreathRate() {
		return breathRate;
	}

	public void setBreathRate(byte breathRate) {
		this.breathRate = breathRate;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public int getStatusValue() {
		return statusValue;
	}

	public void setStatusValue(int statusValue) {
		this.statusValue = statusValue;
	}

	public short getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(short deviceState) {
		this.deviceState = deviceState;
	}

	public void setSleepFlag(int sleepFlag) {
		this.sleepFlag = sleepFlag;
	}

	public void setWakeFlag(int wakeFlag) {
		this.wakeFlag = wakeFlag;
	}

	public void setRaw(int raw) {
		this.raw = raw;
	}

	public void setBreathRaw(int breathRaw) {
		this.breathRaw = breathRaw;
	}

	public void setHeartRaw(int heartRaw) {
		this.heartRaw = heartRaw;
	}

	public float geteTemp() {
		return eTemp;
	}

	public float geteWet() {
		return eWet;
	}

	public float geteNoise() {
		return eNoise;
	}

	public float geteLight() {
		return eLight;
	}

	@Override
	public String toString() {
		return "hr:" + heartRate + ",br:" + breathRate + ",status:" + status + ",sv:" + statusValue
				+ ",ds:" + deviceState + ",sleep:" + sleepFlag + ",wake:" + wakeFlag + ",raw:" + raw
				+ "/" + breathRaw + "/" + heartRaw;
	}
}
