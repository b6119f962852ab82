package com.pelrerex.pro.bean;

/**
 * Reply of the SMS-code and password-reset calls: {status, msg}.
 */
public class VerificationCodeResultBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	private int status;
	private String msg;

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
}
