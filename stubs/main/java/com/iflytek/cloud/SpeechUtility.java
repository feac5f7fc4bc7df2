/*
 * Stand-in for iFlytek's speech SDK set-up (no recognizer engine is served here).
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechUtility {

	public static SpeechUtility createUtility(Context context, String params) {
		Log.i(SpeechRecognizer.TAG, "createUtility " + params);
		return new SpeechUtility();
	}
}
