/*
 * Stand-in for the cocos2d-x plug-in host. It keeps the context and the GL view; there are no
 * plug-ins here, so each lifecycle call is only logged.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class PluginWrapper {
	private static final String TAG = "PluginWrapper";
	private static Context sContext = null;
	private static GLSurfaceView sGLSurfaceView = null;

	public static void init(Context context) {
		sContext = context;
		Log.i(TAG, "init");
	}

	public static void setGLSurfaceView(GLSurfaceView value) {
		sGLSurfaceView = value;
	}

	public static void onPause() {
		Log.i(TAG, "onPause");
	}

	public static void onResume() {
		Log.i(TAG, "onResume");
	}

	public static void onDestroy() {
		Log.i(TAG, "onDestroy");
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode);
		return false;
	}
}
