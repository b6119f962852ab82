package com.pelrerex.pro.bean;

/**
 * A device's battery state from the device cloud.
 */
public class DevicePower {
	private String deviceId;
	private byte powerState;
	private byte leftPower;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setPowerState(byte powerState) {
		this.powerState = powerState;
	}

	public void setLeftPower(byte leftPower) {
		this.leftPower = leftPower;
	}

	@Override
	public String toString() {
		return "deviceId:" + deviceId + ",powerState:" + powerState + ",leftPower:" + leftPower;
	}
}
