/*
 * Declares one callback receiving an int code and an arbitrary object.
 */
package com.pelrerex.pro.server;

public interface SleepCallBack {
	void sleepCallBack(int what,Object obj);
}
