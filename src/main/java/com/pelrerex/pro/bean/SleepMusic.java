package com.pelrerex.pro.bean;

/**
 * A sleep-aid or alarm music file.
 */
public class SleepMusic {
	public short id;
	public String format;
	public String fileUrl;
	public String name;
	public int size;
	public boolean isLoad;
	public byte loadProgress;
}
