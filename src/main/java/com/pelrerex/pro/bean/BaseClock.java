package com.pelrerex.pro.bean;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A weekly clock: sleep remind, auto start, and the base of SmartClock. repeat[i] is 1 when the
 * clock repeats on day i; getWeekRepeat() packs it into bits (bit i = repeat[i]).
 */
public class BaseClock implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public long id;
	public byte enable;
	public byte hour;
	public byte minute;
	public byte[] repeat;

	public BaseClock() {
		init();
	}

	public void init() {
		id = 0;
		enable = 0;
		hour = 0;
		minute = 0;
		repeat = new byte[7];
	}

	public byte getWeekRepeat() {
		byte b = 0;
		for (int i = 0; i < 7; i++) {
			if (repeat[i] != 0) {
				b |= (1 << i);
			}
		}
		return b;
	}

	/**
	 * The week bits as the JSON array that JsonParser.parseClock reads: element 0 unused, element
	 * 7-i holds repeat[i].
	 */
	public String getWeekRepeat(byte week) {
		StringBuilder sb = new StringBuilder("[0");
		for (int i = 6; i >= 0; i--) {
			sb.append(",").append((week >> i) & 1);
		}
		return sb.append("]").toString();
	}

	/**
	 * The form JsonParser.parseSleepRemind reads back.
	 */
	public String getJson() {
		return "{\"flag\":" + enable + ",\"weekday\":" + getWeekRepeat() + ",\"hour\":" + hour
				+ ",\"minute\":" + minute + "}";
	}

	public boolean equals(BaseClock clock) {
		return clock != null && id == clock.id && enable == clock.enable && hour == clock.hour
				&& minute == clock.minute && Arrays.equals(repeat, clock.repeat);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		BaseClock c = (BaseClock) super.clone();
		c.repeat = repeat.clone();
		return c;
	}

	@Override
	public String toString() {
		return "id:" + id + ",enable:" + enable + ",hour:" + hour + ",minute:" + minute + ",repeat:"
				+ Arrays.toString(repeat);
	}
}
