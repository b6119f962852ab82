package com.pelrerex.pro.bluetooth;

/**
 * CRC-8 (polynomial 0x07) over frames.
 */
public class CRC {

	public static byte CRC8(byte init, byte[] buf, int len) {
		int crc = init & 0xff;
		for (int i = 0; i < len; i++) {
			crc ^= buf[i] & 0xff;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
			}
		}
		return (byte) crc;
	}
}
