/*
 * Stand-in for the MagicWindow SDK's log helper (not served here).
 */
package com.lorvirex.common.util;

import android.util.Log;

public class c {
	public static final String TAG = "MagicWindow";

	public static void d(String message) {
		Log.d(TAG, message);
	}
}
