/*
 * Stand-in for the game's native library, the renderer's screenshot: nothing renders here, so
 * captureScreen writes, on the GL thread, a plain frame the size of the display as PNG, then calls
 * gotScreen() as the engine does once the capture is written.
 */
package nativelib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.io.FileOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import win.yiqigame.majiang.wxapi.AppActivity;

@Implements(value = AppActivity.class, isInAndroidSdk = false)
public class ShadowAppActivity extends ShadowActivity {

  @Implementation
  protected static void captureScreen(final String file) {
    AppActivity.app.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        DisplayMetrics dm = AppActivity.app.getResources().getDisplayMetrics();
        Bitmap frame = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(0x1b, 0x5e, 0x20));
        try (FileOutputStream out = new FileOutputStream(file)) {
          frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
          throw new IllegalStateException("capture failed: " + file, e);
        }
        frame.recycle();
        AppActivity.gotScreen();
      }
    });
  }
}
