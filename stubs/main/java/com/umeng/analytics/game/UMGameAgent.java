/*
 * Stand-in for Umeng's game analytics (not served here): each call logs what it records.
 */
package com.umeng.analytics.game;

import android.util.Log;

public class UMGameAgent {
	public static final String TAG = "UMGameAgent";

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public static void onProfileSignIn(String puid) {
		Log.i(TAG, "onProfileSignIn " + puid);
	}
}
