package com.yiqigame.utils;

/**
 * Standard Base64 without line breaks, so the result can stand inside a JS string literal.
 */
public class Base64 {

	public static String base64Encode(byte[] data) {
		// NO_WRAP drops the newline Android's default mode adds every 76 characters. A line break
		// would end the JS string literal early.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
