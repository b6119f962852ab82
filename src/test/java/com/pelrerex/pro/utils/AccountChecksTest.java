package com.pelrerex.pro.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The account checks of login, registration and friend search (StringUtil for login and
 * account creation, CheckInvalidUtils for registration and search).
 */
public class AccountChecksTest {

	@Test
	public void emailNeedsNameAtAndDottedDomain() {
		assertTrue(StringUtil.validateEmail("jane.doe+sleep@mail.example.com"));
		assertTrue(CheckInvalidUtils.checkEmail("a@b.cn"));
		assertFalse(StringUtil.validateEmail("jane.doe@example"));
		assertFalse(CheckInvalidUtils.checkEmail("jane doe@example.com"));
		assertFalse(CheckInvalidUtils.checkEmail("@example.com"));
		assertFalse(StringUtil.validateEmail(null));
	}

	@Test
	public void phoneIsElevenDigitsFromOneWithOptionalPrefix() {
		assertTrue(CheckInvalidUtils.checkPhoneNumber("13812345678"));
		// Login2Activity and SearchFriendActivity add "+86 " only when it is missing
		assertTrue(StringUtil.checkPhoneNumber("+86 13812345678"));
		assertFalse(CheckInvalidUtils.checkPhoneNumber("1381234567"));
		assertFalse(CheckInvalidUtils.checkPhoneNumber("23812345678"));
		assertFalse(StringUtil.checkPhoneNumber("+8613812345678"));
		// an e-mail is no phone number, so search and login take the e-mail path
		assertFalse(CheckInvalidUtils.checkPhoneNumber("13812345678@mail.com"));
		// a mistyped number gets the phone-format tip, anything else "unsupported format"
		assertTrue(CheckInvalidUtils.specialABC("+86 138"));
		assertFalse(CheckInvalidUtils.specialABC("jane"));
	}

	@Test
	public void passwordIsSixToSixteenVisibleCharacters() {
		assertTrue(StringUtil.checkPwd("abc123"));
		assertTrue(CheckInvalidUtils.checkPassword("Abc!23456789012x"));
		assertFalse(CheckInvalidUtils.checkPassword("abc12"));
		assertFalse(CheckInvalidUtils.checkPassword("Abc!234567890123x"));
		assertFalse(StringUtil.checkPwd("abc 123"));
		assertFalse(CheckInvalidUtils.checkPassword(""));
	}
}
