package com.pelrerex.pro.bean;

import java.io.Serializable;

/**
 * A bound or scanned BLE / Wi-Fi device (RestOn, pillow, Wi-Fi bed).
 */
public class BleDevice implements Serializable {
	private static final long serialVersionUID = 1L;

	public String deviceName;
	public String deviceId;
	public short deviceType;
	public String modelName;
	public String btMacAddress;
	public String wifiMacAddress;
	public String wifiName;
	public byte isLeft;
	public int material;
	public String versionName;
	public float versionCode;
	public BaseClock autoStart = new BaseClock();

	@Override
	public String toString() {
		return "deviceName:" + deviceName + ",deviceId:" + deviceId + ",deviceType:" + deviceType
				+ ",mac:" + btMacAddress + ",ver:" + versionName;
	}
}
