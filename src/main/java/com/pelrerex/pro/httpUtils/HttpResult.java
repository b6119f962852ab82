package com.pelrerex.pro.httpUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * The server's envelope {status, msg}; parse gives null for an empty or unparsable reply.
 */
public class HttpResult {
	private int status = -1;
	private String msg;

	public static HttpResult parse(String json) {
		try {
			return new Gson().fromJson(json, HttpResult.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
}
