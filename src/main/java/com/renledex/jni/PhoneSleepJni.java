/*
 * Wraps a native sleep algorithm from the "Algorithm_ACT" library, which is reached only through
 * phoneSleep; each call's Flag_Control picks the step: 1 in initMemory, 0 in freeMemory, 3 in
 * SleepOver. freeMemory also records startTime, and SleepOver sends the time elapsed since then
 * and keeps the result in out. SleepCountTime and getSleepResult only read out, so before the
 * first SleepOver they return -1 and null.
 */
package com.renledex.jni;

import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

public class PhoneSleepJni {

	// 算法开，关状态
	public static final byte STATUS_SLEEP = 2; // 算法开
	public static final byte STATUS_TEST = 5;
	private Algorithm_OUT_ACT out;
	/**
	 * Smallest Total_Monitor_Time that SleepCountTime reports as is; anything below it is reported
	 * as -1.
	 */
	private final byte minRealTime = 10;
	private byte appState = STATUS_SLEEP;
	private short AlartBegin = 0;
	private int startTime = 0;

	static {
		System.loadLibrary("Algorithm_ACT");
	}

	public int getStartTime() {
		return startTime;
	}

	public byte getAppState() {
		return appState;
	}

	public void setAppState(byte appState) {
		this.appState = appState;
	}

	public void initMemory() {
		Algorithm_IN_ACT in = new Algorithm_IN_ACT();
		in.Flag_Control = 1;
		in.X_Data = 0;
		in.Y_Data = 0;
		in.Z_Data = 0;
		phoneSleep(in);
		AlartBegin = 0;
	}

	public void freeMemory() {
		Algorithm_IN_ACT in = new Algorithm_IN_ACT();
		in.Flag_Control = 0;
		in.X_Data = 0;
		in.Y_Data = 0;
		in.Z_Data = 0;
		phoneSleep(in);
		startTime = TimeUtill.getCurrentTimeInt();
	}

	public void SleepOver() {
		Algorithm_IN_ACT in = new Algorithm_IN_ACT();
		in.Flag_Control = 3;
		in.X_Data = 0;
		in.Y_Data = 0;
		in.Z_Data = 0;
		TraceLog.LogAction(TraceLog.StopSleep,
				TimeUtill.getCurrentTimeInt());
		
		int sleependTime = TimeUtill.getCurrentTimeInt();
		// Time since the startTime set by the last freeMemory; if freeMemory never ran, startTime
		// is 0 and this is the current time value itself.
		in.Calib_MonSec = sleependTime
				- startTime;
		out = phoneSleep(in);
		TraceLog.LogAction(TraceLog.StopSleepSuccess,
				out.Total_Monitor_Time);
		// && binds tighter than ||, so this reads: no state array, or a non-empty one whose first
		// value is above 0; an empty array keeps the result. The -1 written below makes
		// getSleepResult return null and SleepCountTime return -1.
		if (out.Sleep_State == null || out.Sleep_State.length > 0
				&& out.Sleep_State[0] > 0) {
			out.Total_Monitor_Time = -1;
			TraceLog.LogAction(TraceLog.StopSleepSuccess,
					out.Total_Monitor_Time);
		}
	}

	public native Algorithm_OUT_ACT phoneSleep(Algorithm_IN_ACT in); // 睡眠算法

	public int SleepCountTime() {
		// Example: a total of 9 gives -1, a total of 10 gives 10; a missing result also gives -1.
		return out != null ? (out.Total_Monitor_Time >= minRealTime ? (int) out.Total_Monitor_Time
				: -1) : -1;
	}

	public Algorithm_OUT_ACT getSleepResult() {
		return out != null ? (out.getTotal_Monitor_Time() == -1 ? null : out)
				: null;
	}

	public short getAlartBegin() {
		return AlartBegin;
	}

	public void setAlartBegin(short alartBegin) {
		AlartBegin = alartBegin;
	}

}
