package com.pelrerex.pro.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user: the signed-in account, a friend (userGroup 1) or a family member (userGroup 2), with
 * the devices bound to it.
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int userId;
	public String email;
	public String nickname;
	public String remarkname;
	public int gender;
	public int height;
	public int weight;
	public String birthday;
	public String mobile;
	public String picUrl;
	/** 1 friend, 2 family member */
	public int userGroup;
	public int relationShip;
	public Nox nox;
	public BleDevice bleDevice;
	public NoxClockSleep noxClockSleep;
	public NoxClockSleep wifiCloseTime;
	public List<ThirdPlatform> platforms = new ArrayList<ThirdPlatform>();
	private String password;

	/**
	 * A third-party account bound to this user.
	 */
	public static class ThirdPlatform implements Serializable {
		private static final long serialVersionUID = 1L;
		public String account;
		public String createTime;
		public String nickname;
		public String otherInfo;
		public int platform;
		public String uid;
		public int userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The remark name given to a friend, else the nickname.
	 */
	public String getDisplayName() {
		if (remarkname != null && remarkname.length() > 0) {
			return remarkname;
		}
		return nickname;
	}

	/**
	 * The user in the server's form, as JsonParser.parseUserInfo reads it.
	 */
	public String getJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
			if (nox != null) {
				json.put("deviceId", nox.deviceId);
			} else if (bleDevice != null) {
				json.put("deviceId", bleDevice.deviceId);
			}
			json.put("email", email);
			json.put("nickname", nickname);
			json.put("remarkName", remarkname);
			json.put("gender", gender);
			json.put("height", height);
			json.put("weight", weight);
			json.put("birthday", birthday);
			json.put("mobile", mobile);
			json.put("avatar", picUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Forgets the signed-in user (logout).
	 */
	public void clear() {
		userId = 0;
		email = null;
		nickname = null;
		remarkname = null;
		gender = 0;
		height = 0;
		weight = 0;
		birthday = null;
		mobile = null;
		picUrl = null;
		userGroup = 0;
		relationShip = 0;
		nox = null;
		bleDevice = null;
		noxClockSleep = null;
		wifiCloseTime = null;
		platforms.clear();
		password = null;
	}
}
