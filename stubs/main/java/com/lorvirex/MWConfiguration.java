/*
 * Stand-in for the MagicWindow links SDK's configuration (not served here). Only the context is
 * used; the other settings have no SDK behind them to change.
 */
package com.lorvirex;

import android.content.Context;

public class MWConfiguration {
	final Context context;

	public MWConfiguration(Context context) {
		this.context = context;
	}

	public MWConfiguration setDebugModel(boolean debugModel) {
		return this;
	}

	public MWConfiguration setPageTrackWithFragment(boolean pageTrackWithFragment) {
		return this;
	}

	public MWConfiguration setSharePlatform(int sharePlatform) {
		return this;
	}
}
