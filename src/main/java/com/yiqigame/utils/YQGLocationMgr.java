/*
 * Requests one location fix and forwards its coordinates to the game script as a 'locationResult'
 * event. The lazily created single instance reads the activity from YQGJSBridge.context, so that
 * field must be set before startLocation runs. The same context is cast to Cocos2dxActivity so
 * that the script call can run on the GL thread. The fix arrives on the main looper and is then
 * handed to the GL thread before evalString is called.
 */
package com.yiqigame.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Asks for one location fix from an enabled provider and sends it to the script as
 * 'locationResult'.
 */
public class YQGLocationMgr {
	private final static String mTag = "YQGLocationMgr";
	private static YQGLocationMgr mInstance = null;

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static YQGLocationMgr getInstance() {
		if (mInstance == null) {
			mInstance = new YQGLocationMgr();
		}
		return mInstance;
	}

	public void startLocation() {
		final Context context = YQGJSBridge.context;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS is used whenever it is enabled; otherwise the network provider is requested without
		// checking whether it is enabled.
		String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
		Log.i(mTag, "startLocation provider:" + provider);
		// A single update delivered on the main looper, so onLocationChanged runs on the main
		// thread and fires at most once per call.
		lm.requestSingleUpdate(provider, new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The coordinates are quoted as string values; for example, 25.5 and 121.25 give
				// {'latitude':'25.5','longitude':'121.25'}.
				final String cmd = "qp.event.send('locationResult', {'latitude':'" + location.getLatitude()
						+ "','longitude':'" + location.getLongitude() + "'});";
				((Cocos2dxActivity) context).runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// The script is evaluated on the GL thread, hence the hop from the
						// main-thread callback.
						Cocos2dxJavascriptJavaBridge.evalString(cmd);
					}
				});
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		}, Looper.getMainLooper());
	}
}
