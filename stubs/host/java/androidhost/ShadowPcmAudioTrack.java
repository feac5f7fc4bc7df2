/*
 * Completes Robolectric's AudioTrack (the Android host here) for 16-bit PCM streams, as Android
 * plays them: write(short[]) goes, little-endian, through Robolectric's byte path (which alone it
 * plays), and the playback rate is the track's sample rate (Robolectric answers 0).
 */
package androidhost;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;

  @Implementation
  protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
    byte[] bytes = new byte[sizeInShorts * 2];
    for (int i = 0; i < sizeInShorts; i++) {
      bytes[2 * i] = (byte) audioData[offsetInShorts + i];
      bytes[2 * i + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
    }
    int written = native_write_byte(bytes, 0, bytes.length, AudioFormat.ENCODING_PCM_16BIT, isBlocking);
    return written < 0 ? written : written / 2;
  }

  @Implementation
  protected int native_get_playback_rate() {
    return track.getSampleRate();
  }
}
