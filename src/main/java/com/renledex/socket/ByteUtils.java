package com.renledex.socket;

/**
 * Big-endian conversions between numbers and bytes for the device frames (the same order as
 * java.nio.ByteBuffer, which the servers mix with these).
 */
public class ByteUtils {

	// The device id slot in every frame is 14 bytes.
	private static final int DEVICE_ID_LEN = 14;

	public static byte[] short2byte(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	public static byte[] int2byte(int n) {
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	public static byte[] long2byte(long n) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) n;
			n >>= 8;
		}
		return b;
	}

	public static short byte2short(byte[] b, int offset) {
		return (short) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
	}

	public static int byte2Int(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
				| ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	/**
	 * A device id as the 14 bytes of its slot, zero-padded (longer ids are cut).
	 */
	public static byte[] Str2Byte(String str) {
		byte[] b = new byte[DEVICE_ID_LEN];
		byte[] s = str.getBytes();
		System.arraycopy(s, 0, b, 0, Math.min(s.length, DEVICE_ID_LEN));
		return b;
	}
}
