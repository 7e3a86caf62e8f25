/*
 * Pins the two phone checks with boundary cases: prefix, length, area code and extension.
 */
package com.valrolor.android.com.util;

import static com.valrolor.android.com.util.NumberUtil.isCellPhone;
import static com.valrolor.android.com.util.NumberUtil.isFixedPhone;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberUtilTest {

	@Test
	public void cellPhoneIsElevenDigitsStarting13To19() {
		assertTrue(isCellPhone("13912345678"));
		assertTrue(isCellPhone("19912345678"));
		// A prefix of 12 is rejected even with eleven digits.
		assertFalse(isCellPhone("12912345678"));
		// Ten and twelve digits both fail, so the length is exact.
		assertFalse(isCellPhone("1391234567"));
		assertFalse(isCellPhone("139123456789"));
		assertFalse(isCellPhone("0571-8888666"));
	}

	@Test
	public void fixedPhoneIsAreaCodeThenSevenOrEightDigitsWithOptionalExtension() {
		assertTrue(isFixedPhone("010-12345678"));
		assertTrue(isFixedPhone("0571-1234567"));
		assertTrue(isFixedPhone("057188886666"));
		assertTrue(isFixedPhone("0571-88886666-801"));
		// The area code is required and must start with 0; the dash is optional.
		assertFalse(isFixedPhone("88886666"));
		assertFalse(isFixedPhone("571-88886666"));
		// Six digits are too few, and an extension of five digits is too long.
		assertFalse(isFixedPhone("0571-123456"));
		assertFalse(isFixedPhone("0571-88886666-12345"));
		// A cell number is not taken as a fixed line.
		assertFalse(isFixedPhone("13912345678"));
	}
}
