package com.pelrerex.pro.bean;

import com.pelrerex.pro.server.impl.SleepAdviceVo;

import java.util.Map;

/**
 * One score deduction of a night: the points taken off, the advice that explains it, and the
 * values to put into the advice text.
 */
public class PointsBean {
	public int point;
	public SleepAdviceVo advice;
	public Map<String, String> map;
}
