package com.pelrerex.pro.bean;

import java.io.Serializable;

/**
 * A bound Nox lamp.
 */
public class Nox implements Serializable {
	private static final long serialVersionUID = 1L;

	public String deviceId;
	public String deviceName;
	public float versionCode;
	public String versionName;
	public byte tempUnit;
}
