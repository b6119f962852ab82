package com.pelrerex.pro.bean;

import java.io.Serializable;

/**
 * The Nox timed-sleep (Wi-Fi close) window and its Wi-Fi name.
 */
public class NoxClockSleep implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public boolean isClockSleep;
	public byte startHour;
	public byte startMinute;
	public byte endHour;
	public byte endMinute;
	public String wifi;

	public NoxClockSleep clone() throws CloneNotSupportedException {
		return (NoxClockSleep) super.clone();
	}

	/**
	 * True when both windows are the same; a null side is only the same as another null.
	 */
	public boolean isSame(NoxClockSleep a, NoxClockSleep b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.isClockSleep == b.isClockSleep && a.startHour == b.startHour
				&& a.startMinute == b.startMinute && a.endHour == b.endHour
				&& a.endMinute == b.endMinute;
	}
}
