package com.pelrerex.pro.utils;

/**
 * Reads the device name from a BLE scan record.
 */
public class BleDeviceNameUtil {

	/**
	 * The text of the first advertising field of the given type (255: manufacturer data, where
	 * the devices put their id), or null when the record has none.
	 */
	public static String getBleDeviceName(int type, byte[] scanRecord) {
		if (scanRecord == null) {
			return null;
		}
		int i = 0;
		while (i < scanRecord.length) {
			int len = scanRecord[i] & 0xFF;
			if (len == 0 || i + len >= scanRecord.length) {
				break;
			}
			if ((scanRecord[i + 1] & 0xFF) == type) {
				int end = i + 1 + len;
				while (end > i + 2 && scanRecord[end - 1] == 0) {
					end--;
				}
				if (end == i + 2) {
					return null;
				}
				return new String(scanRecord, i + 2, end - i - 2);
			}
			i += len + 1;
		}
		return null;
	}
}
