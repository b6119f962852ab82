package com.pelrerex.pro.bean;

/**
 * A device's online state from the device cloud.
 */
public class DeviceOnLineBean {
	private String deviceId;
	private short deviceState;
	private byte online;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceState(short deviceState) {
		this.deviceState = deviceState;
	}

	public void setOnline(byte online) {
		this.online = online;
	}

	@Override
	public String toString() {
		return "deviceId:" + deviceId + ",deviceState:" + deviceState + ",online:" + online;
	}
}
