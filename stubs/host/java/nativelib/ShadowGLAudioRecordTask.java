/*
 * Stand-in for the game's native library, the recording side: a Robolectric shadow of the natives
 * GLAudioRecordTask calls. Frames are Opus encoded (16 kHz mono, constant 16400 bit/s: 41 bytes a
 * 320-sample frame); voice data goes out and comes back to this device through
 * GameLink.FillVoiceData, as the voice server delivers it to a listener.
 */
package nativelib;

import android.util.Log;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.Arrays;

import me.gamelink.GLAudioRecordTask;
import me.gamelink.GameLink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GLAudioRecordTask.class, isInAndroidSdk = false)
public class ShadowGLAudioRecordTask {
  public static final int SAMPLE_RATE = 16000;
  public static final int BITRATE = 16400;
  private static volatile boolean sStopRequested = false;
  private OpusEncoder mEncoder;

  /** The game asks the running recording to stop. */
  public static void requestStop() {
    sStopRequested = true;
  }

  @Implementation
  protected void initEncoder() throws Exception {
    sStopRequested = false;
    mEncoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
    mEncoder.setBitrate(BITRATE);
    mEncoder.setUseVBR(false);
  }

  @Implementation
  protected byte[] encode(short[] pcm) throws Exception {
    byte[] out = new byte[1275];
    int length = mEncoder.encode(pcm, 0, pcm.length, out, 0, out.length);
    return Arrays.copyOf(out, length);
  }

  @Implementation
  protected void destroyEncoder() {
    mEncoder = null;
  }

  @Implementation
  protected boolean shouldStop() {
    return sStopRequested;
  }

  @Implementation
  protected void updateRecordingState(float volume, int timestamp) {
    Log.i(ShadowGameLink.TAG, "recording volume=" + volume + " time=" + timestamp);
  }

  @Implementation
  protected void sendVoiceData(byte[] buffer, int length) {
    Log.i(ShadowGameLink.TAG, "voice data " + length + " bytes");
    GameLink.FillVoiceData(Arrays.copyOf(buffer, length));
  }
}
