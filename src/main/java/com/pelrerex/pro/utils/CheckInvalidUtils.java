package com.pelrerex.pro.utils;

import java.util.regex.Pattern;

/**
 * Format checks of the account fields: e-mail, mainland phone number, password and SMS code.
 */
public class CheckInvalidUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	// 11 digits starting with 1, optionally with the "+86 " prefix the app adds itself
	private static final Pattern PHONE = Pattern.compile("^(\\+86 )?1[3-9]\\d{9}$");
	// 6 to 16 printable ASCII characters, no spaces
	private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,16}$");
	private static final Pattern CODE = Pattern.compile("^\\d{4,6}$");
	// digits, spaces, '+' and '-' only: a mistyped phone number
	private static final Pattern PHONE_LIKE = Pattern.compile("^[0-9+\\- ]+$");

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public static boolean checkPhoneNumber(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	public static boolean checkPassword(String password) {
		return password != null && PASSWORD.matcher(password).matches();
	}

	public static boolean checkVeificationCode(String code) {
		return code != null && CODE.matcher(code).matches();
	}

	/**
	 * True when the text holds only phone-number characters, so a failed check is a wrong
	 * phone number rather than an unsupported account format.
	 */
	public static boolean specialABC(String text) {
		return text != null && PHONE_LIKE.matcher(text).matches();
	}
}
