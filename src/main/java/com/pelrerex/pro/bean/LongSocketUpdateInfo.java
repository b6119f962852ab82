package com.pelrerex.pro.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The firmware updates the device cloud offers: the devices with a new version, and whether the
 * app must be updated first (appNeedUpdate 1).
 */
public class LongSocketUpdateInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte appNeedUpdate;
	private List<DeviceAndVersion> list = new ArrayList<DeviceAndVersion>();

	public static class DeviceAndVersion implements Serializable {
		private static final long serialVersionUID = 1L;
		private short deviceState;
		private short updateVerson;
		private String deviceId;

		public DeviceAndVersion(short deviceState, short updateVerson) {
			this.deviceState = deviceState;
			this.updateVerson = updateVerson;
		}

		public short getDeviceState() {
			return deviceState;
		}

		public short getUpdateVerson() {
			return updateVerson;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		@Override
		public String toString() {
			return "[state:" + deviceState + ",ver:" + updateVerson + ",id:" + deviceId + "]";
		}
	}

	public byte getAppNeedUpdate() {
		return appNeedUpdate;
	}

	public void setAppNeedUpdate(byte appNeedUpdate) {
		this.appNeedUpdate = appNeedUpdate;
	}

	public List<DeviceAndVersion> getList() {
		return list;
	}

	public void addDevices(DeviceAndVersion device) {
		list.add(device);
	}

	/**
	 * Puts the Nox (state 2), which holds the link, last, so the others update before it reboots.
	 */
	public void rankList() {
		List<DeviceAndVersion> nox = new ArrayList<DeviceAndVersion>();
		List<DeviceAndVersion> others = new ArrayList<DeviceAndVersion>();
		for (DeviceAndVersion d : list) {
			if (d.getDeviceState() == 2) {
				nox.add(d);
			} else {
				others.add(d);
			}
		}
		others.addAll(nox);
		list = others;
	}

	@Override
	public String toString() {
		return "appNeedUpdate:" + appNeedUpdate + ",list:" + list;
	}
}
