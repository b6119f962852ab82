package com.renledex.jni;

/**
 * Output of the native phone algorithm (written by name in the native code).
 */
public class Algorithm_OUT_ACT {
	// minutes monitored, set at sleep over
	public short Total_Monitor_Time;
	// one state a minute, set at sleep over: 0 awake, 1 asleep
	public byte[] Sleep_State;
	// 1 when the phone senses movement during the placement test
	public short Flag_Placement_TestTip;
	// 0 once the sleeper is asleep (sleep music may stop), else 1
	public byte Flag_Sleep_Music = 1;
	// 1 when the smart alarm should wake the sleeper
	public byte Flag_Alarm_Clock;

	public short getTotal_Monitor_Time() {
		return Total_Monitor_Time;
	}

	public short getFlag_Placement_TestTip() {
		return Flag_Placement_TestTip;
	}

	public byte getFlag_Sleep_Music() {
		return Flag_Sleep_Music;
	}

	public byte getFlag_Alarm_Clock() {
		return Flag_Alarm_Clock;
	}
}
