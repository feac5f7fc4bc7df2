/*
 * Stand-in for the game's native library (libGameLink), GameLink's side: a Robolectric shadow of
 * the natives the Java code calls. dispatchJNIEvent is the game's end of every event; it logs the
 * event on one line under TAG.
 */
package nativelib;

import android.util.Log;

import me.gamelink.GameLink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GameLink.class, isInAndroidSdk = false)
public class ShadowGameLink {
  public static final String TAG = "libGameLink";
  private static String sPackageName;
  private static String sCachePath;

  @Implementation
  protected static int setPackageName(String packageName, String cachePath) {
    sPackageName = packageName;
    sCachePath = cachePath;
    return 0;
  }

  @Implementation
  protected int init() {
    Log.i(TAG, "init " + sPackageName + " cache " + sCachePath);
    return 0;
  }

  @Implementation
  protected void dispatchJNIEvent(int type, long code, long tag, String filePath, String errorMsg, String uKey) {
    Log.i(TAG, "event type=" + type + " code=" + code + " tag=" + tag + " path=" + filePath
            + " msg=" + errorMsg + " key=" + uKey);
  }

  @Implementation
  protected void notifyNetworkChanged(int networkType) {
    Log.i(TAG, "network " + networkType);
  }
}
