/*
 * Stand-in for the MagicWindow links SDK's entry point (not served here).
 */
package com.lorvirex;

import android.util.Log;

public class MagicWindowSDK {
	private static MWConfiguration sConfiguration = null;

	public static void initSDK(MWConfiguration configuration) {
		sConfiguration = configuration;
		Log.i(MLink.TAG, "initSDK");
	}

	public static MLink getMLink() {
		return MLink.getInstance(sConfiguration.context);
	}
}
