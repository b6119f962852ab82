package com.pelrerex.pro.utils;

import java.io.UnsupportedEncodingException;

import android.util.Base64;

/**
 * Base64 of UTF-8 text.
 */
public class Base64Coder {

	public static String encodeString(String s) {
		try {
			return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
