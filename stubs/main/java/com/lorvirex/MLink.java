/*
 * Stand-in for the MagicWindow links SDK's router (not served here). router(uri) hands the link
 * to the callback registered under its host, or else to the default one, with the link's query
 * parameters as param. There is no app store to ask for a deferred link, so checkYYB routes
 * nothing.
 */
package com.lorvirex;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lorvirex.mlink.MLinkCallback;

import java.util.HashMap;
import java.util.Map;

public class MLink {
	static final String TAG = "MLink";
	private static MLink sInstance = null;
	private final Context mContext;
	private final Map<String, MLinkCallback> mCallbacks = new HashMap<String, MLinkCallback>();
	private MLinkCallback mDefaultCallback = null;

	private MLink(Context context) {
		mContext = context;
	}

	public static synchronized MLink getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MLink(context.getApplicationContext());
		}
		return sInstance;
	}

	public void registerDefault(MLinkCallback callback) {
		mDefaultCallback = callback;
	}

	public void register(String key, MLinkCallback callback) {
		mCallbacks.put(key, callback);
	}

	public void router(Uri uri) {
		MLinkCallback callback = mCallbacks.get(uri.getHost());
		if (callback == null) {
			callback = mDefaultCallback;
		}
		if (callback == null) {
			return;
		}
		Map<String, String> param = new HashMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			param.put(name, uri.getQueryParameter(name));
		}
		callback.execute(param, uri, mContext);
	}

	public void checkYYB() {
		Log.i(TAG, "checkYYB: no deferred link");
	}
}
