/*
 * Stand-in for Umeng's cocos2d-x helper (not served here): each call logs what it records.
 */
package com.umeng.analytics.mobclick.game;

import android.content.Context;
import android.util.Log;

public class MobClickCppHelper {
	public static final String TAG = "MobClickCppHelper";

	public static void init(Context context, String appkey, String channel) {
		Log.i(TAG, "init " + appkey + " " + channel);
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}
}
