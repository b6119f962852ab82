// Stand-in for the umeng social SDK's result codes (com.umeng.socialize.bean.StatusCode).
package com.umeng.socialize.bean;

public class StatusCode {
	public static final int ST_CODE_SUCCESSED = 200;
	// The stand-in reaches no platform, so every share ends with this code.
	public static final int ST_CODE_ERROR = 40000;
}
