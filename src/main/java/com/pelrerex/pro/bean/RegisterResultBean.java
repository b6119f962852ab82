package com.pelrerex.pro.bean;

/**
 * Reply of register and of the code check: {status, msg, data:{user}}.
 */
public class RegisterResultBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	private int status;
	private String msg;
	private Data data;

	public static class Data extends BaseBean {
		private static final long serialVersionUID = 1L;
		private int userId;
		private String email;
		private String nickname;
		private int gender;
		private int height;
		private int weight;
		private String birthday;
		private String mobile;

		public int getUserId() {
			return userId;
		}

		public String getEmail() {
			return email;
		}

		public String getNickname() {
			return nickname;
		}

		public int getGender() {
			return gender;
		}

		public int getHeight() {
			return height;
		}

		public int getWeight() {
			return weight;
		}

		public String getBirthday() {
			return birthday;
		}

		public String getMobile() {
			return mobile;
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
