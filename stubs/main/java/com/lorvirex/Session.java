/*
 * Stand-in for the MagicWindow links SDK's session tracking (not served here): each call is
 * logged.
 */
package com.lorvirex;

import android.content.Context;
import android.util.Log;

public class Session {
	public static final String TAG = "Session";

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}

	public static void onKillProcess() {
		Log.i(TAG, "onKillProcess");
	}
}
