/*
 * Stand-in for the MagicWindow SDK's text picker (not served here): the Chinese text on a Chinese
 * device, the English text elsewhere.
 */
package com.lorvirex.common.util;

import java.util.Locale;

public class q {

	public static String a(String chinese, String english) {
		return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? chinese : english;
	}
}
