package com.pelrerex.pro.ui;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.NetUtils;

import org.json.JSONObject;

import java.util.HashMap;

/** Test helper: accounts on the web server stand-in, made and logged in through the app's HttpUtil. */
public class TestAccounts {

	/** Posts the key/value pairs to url with the current session; returns the JSON answer. */
	public static JSONObject post(String url, String... kv) throws Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			args.put(kv[i], kv[i + 1]);
		}
		return new JSONObject(HttpUtil.sendPost(url, args));
	}

	/** Registers an e-mail account; returns its userId. */
	public static int register(String email) throws Exception {
		return post(WebUrlConfig.URL_REGIST, "username", email, "password", "secret1").getJSONObject("data").getInt("userId");
	}

	/** Fills in the current account's profile, as the registration's profile screen does. */
	public static void fillProfile() throws Exception {
		post(WebUrlConfig.URL_EDIT_USERINFO, "gender", "1", "birthday", "1990-01-01", "height", "170", "weight", "60");
	}

	/** Logs in as email (a new session); returns the login data. */
	public static JSONObject login(String email) throws Exception {
		NetUtils.SESSION_ID = "";
		JSONObject data = post(WebUrlConfig.URL_LOGIN, "username", email, "password", "secret1").getJSONObject("data");
		GlobalInfo.setCurrentUserInfo(JsonParser.parseUserInfo(data.getJSONObject("user")));
		JsonParser.parseFriends(data.optJSONArray("friends"));
		return data;
	}
}
