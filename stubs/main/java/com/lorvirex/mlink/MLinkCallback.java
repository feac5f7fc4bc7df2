/*
 * Stand-in for the MagicWindow links SDK's callback type (not served here).
 */
package com.lorvirex.mlink;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

public interface MLinkCallback {
	void execute(Map<String, String> param, Uri uri, Context context);
}
