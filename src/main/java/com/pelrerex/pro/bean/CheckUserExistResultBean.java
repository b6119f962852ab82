package com.pelrerex.pro.bean;

/**
 * Reply of the user-exists check: {status, msg, data:{exist}}.
 */
public class CheckUserExistResultBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	private int status;
	private String msg;
	private Data data;

	public static class Data extends BaseBean {
		private static final long serialVersionUID = 1L;
		private boolean exist;

		public boolean isExist() {
			return exist;
		}
	}

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	public Data getData() {
		return data;
	}
}
