/*
 * Stand-in for the cocos2d-x script bridge. There is no script engine here, so each script line
 * is logged under this tag, where a run reads what the script was told.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static final String TAG = "Cocos2dxJavascriptJavaBridge";

	/**
	 * Only logged; cocos2d-x evaluates it.
	 */
	public static void evalString(String value) {
		Log.i(TAG, value);
	}
}
