package com.pelrerex.pro.bean;

/**
 * Sleep-aid settings (music, volume, light, duration) and the sleep remind clock.
 */
public class SleepHelperConfig {
	public short musicId;
	public int volume;
	public int light;
	public int lightR;
	public int lightG;
	public int lightB;
	public int lightW;
	/** minutes; 10 is the smart stop */
	public int continueTime;
	/** 0 off, 1 on, 2 running */
	public byte status;
	/** off until the account has one; the screens read it unchecked */
	public BaseClock sleepRemind = new BaseClock();

	public boolean isSmartStop() {
		return continueTime == 10;
	}

	public void copy(SleepHelperConfig c) {
		musicId = c.musicId;
		volume = c.volume;
		light = c.light;
		lightR = c.lightR;
		lightG = c.lightG;
		lightB = c.lightB;
		lightW = c.lightW;
		continueTime = c.continueTime;
	}

	public void clear() {
		musicId = 0;
		volume = 0;
		light = 0;
		lightR = 0;
		lightG = 0;
		lightB = 0;
		lightW = 0;
		continueTime = 0;
		status = 0;
		sleepRemind = new BaseClock();
	}
}
