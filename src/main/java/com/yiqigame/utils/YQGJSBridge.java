package com.yiqigame.utils;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * What the script bridge shares: the registered WeChat API and the game activity, both set in
 * AppActivity.onCreate.
 */
public class YQGJSBridge {
	/**
	 * Null until AppActivity.onCreate registers the API. Code that runs earlier sees null.
	 */
	public static IWXAPI wxApi = null;
	/**
	 * YQGLocationMgr casts this to Cocos2dxActivity, so it must hold the game activity and not an
	 * application context.
	 */
	public static Context context = null;
}
