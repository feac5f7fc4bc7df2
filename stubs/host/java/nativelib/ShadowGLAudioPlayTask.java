/*
 * Stand-in for the game's native library, the playing side: a Robolectric shadow of the natives
 * GLAudioPlayTask calls, with the Opus decoder that matches the recording side.
 */
package nativelib;

import android.util.Log;

import io.github.jaredmdobson.concentus.OpusDecoder;

import me.gamelink.GLAudioPlayTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GLAudioPlayTask.class, isInAndroidSdk = false)
public class ShadowGLAudioPlayTask {
  private static volatile boolean sStopRequested = false;
  private OpusDecoder mDecoder;

  /** The game asks the running playback to stop. */
  public static void requestStop() {
    sStopRequested = true;
  }

  @Implementation
  protected void initDecoder() throws Exception {
    sStopRequested = false;
    mDecoder = new OpusDecoder(ShadowGLAudioRecordTask.SAMPLE_RATE, 1);
  }

  @Implementation
  protected short[] decode(byte[] encoded) throws Exception {
    short[] pcm = new short[320];
    mDecoder.decode(encoded, 0, encoded.length, pcm, 0, pcm.length, false);
    return pcm;
  }

  @Implementation
  protected void destroyDecoder() {
    mDecoder = null;
  }

  @Implementation
  protected boolean shouldStop() {
    return sStopRequested;
  }

  @Implementation
  protected void updatePlayingState(float volume, int timestamp) {
    Log.i(ShadowGameLink.TAG, "playing volume=" + volume + " time=" + timestamp);
  }
}
