package com.renledex.jni;

/**
 * Input of the native phone algorithm (read by name in the native code).
 * Flag_Control: 0 free, 1 init, 2 sleep sample, 3 sleep over, 5 placement-test sample.
 */
public class Algorithm_IN_ACT {
	public byte Flag_Control;
	// acceleration in g
	public float X_Data;
	public float Y_Data;
	public float Z_Data;
	// seconds monitored, given with Flag_Control 3
	public int Calib_MonSec;
	// smart alarm window in seconds, 0 when outside it
	public short Alarm_Duration;
}
