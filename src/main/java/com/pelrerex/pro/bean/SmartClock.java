/*
 * Alarm entry built on BaseClock that adds ringtone, volume, light, smart-window, snooze and cycle
 * settings. The constructor runs init, so every new instance starts from the defaults set there.
 * The clock can then be rendered as a hand-built JSON object or as a log string.
 */
package com.pelrerex.pro.bean;

import java.util.Calendar;

public class SmartClock extends BaseClock {
	private static final long serialVersionUID = 1L;

	public short musicId; // 铃声id
	public byte volume; // 音量
	public boolean lightRemind; // 是否光提醒
	public byte remindTimeRange; // 提醒时间范围
	public byte greedyTime; // 贪睡时间
	public byte cycle;
	public boolean trigger;

	public boolean connectTrigger;

	public static final short DEFAULT_MUSIC_ID = 2;
	public static final byte DEFAULT_VOLUME = (byte) 12;

	/**
	 * Any positive window counts as smart. Since init sets 30, a fresh clock is smart until
	 * remindTimeRange becomes zero or a negative byte.
	 */
	public boolean isSmartClock() {
		return remindTimeRange > 0;
	}
	/**
	 * Keeps today's date in the default time zone and sets the time to hour:minute:00.000. For
	 * example, hour 7 and minute 30 give today at 07:30:00, which may already be past.
	 */
	public long getTriggerTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public SmartClock() {
		init();
	}

	@Override
	public void init() {
		super.init();
		musicId = DEFAULT_MUSIC_ID;
		volume = DEFAULT_VOLUME;
		lightRemind = false;
		remindTimeRange = 30;
		greedyTime = 5;
		cycle = 5;
	}

	/**
	 * Concatenated by hand with no escaping; weekday is the only quoted value.
	 */
	public String getJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"seqid\":").append(id).append(",");
		sb.append("\"isOpen\":").append(enable).append(",");
		sb.append("\"hour\":").append(hour).append(",");
		sb.append("\"minute\":").append(minute).append(",");
		sb.append("\"weekday\":\"").append(getWeekRepeat(getWeekRepeat())).append("\",");
		sb.append("\"cycle\":").append(cycle).append(",");
		sb.append("\"musicSeqid\":").append(musicId).append(",");
		sb.append("\"volum\":").append(volume).append(",");
		sb.append("\"smartOffset\":").append(remindTimeRange).append(",");
		sb.append("\"lazy\":").append(greedyTime);
		sb.append("}");
		return sb.toString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(super.toString())).append(",").append("mid:").append(musicId).append(",");
		sb.append("greedyTime:").append(greedyTime).append(",");
		sb.append("cycl:").append(cycle).append(",");
		sb.append("remindTimeRange:").append(remindTimeRange).append(",");
		sb.append("connectTrigger:").append(connectTrigger).append(",");
		sb.append("trigger:").append(trigger).append(",");
		sb.append("volume:").append(volume);
		return sb.toString();
	}
	
	public boolean equals(SmartClock clock){
		return super.equals(clock);
	}

	/**
	 * Prints the stack trace and returns null if the superclass clone throws.
	 */
	public SmartClock clone() {
		SmartClock clock = null;
		try {
			clock = (SmartClock) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clock;
	}
}
