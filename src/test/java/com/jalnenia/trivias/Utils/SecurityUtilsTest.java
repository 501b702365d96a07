/*
 * These checks pin the hex output of SecurityUtils. getMD5 keeps leading zero bytes as "00", and
 * encrypt gives 64 lowercase hex digits.
 */
package com.jalnenia.trivias.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecurityUtilsTest {

	@Test
	public void hashesAreTheLowercaseHexTheServerExpects() {
		// A digest with leading zero bytes keeps them.
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", SecurityUtils.getMD5("363"));
		assertEquals("edf9cf90718610ee7de53c0dcc250739239044de9ba115bb0ca6026c3e4958a5", SecurityUtils.encrypt("contraseña"));
	}
}
