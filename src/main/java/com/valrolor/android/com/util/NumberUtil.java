/*
 * Static checks that a whole string matches a mobile or landline pattern; String.matches must
 * match the entire string, and a null argument throws.
 */
package com.valrolor.android.com.util;

/**
 * 电话号码校验
 */
public class NumberUtil {

	/** 手机号码: 11 digits starting 13-19, e.g. 13912345678. */
	public static boolean isCellPhone(String number) {
		return number.matches("1[3-9]\\d{9}");
	}

	/** 固定电话: area code, optional "-", 7 or 8 digits, optional "-" extension, e.g. 010-12345678, 0571-1234567-801. */
	public static boolean isFixedPhone(String number) {
		return number.matches("0\\d{2,3}-?\\d{7,8}(-\\d{1,4})?");
	}
}
