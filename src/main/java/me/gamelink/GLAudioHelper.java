/*
 * Static audio utilities: one maps a 16-bit PCM frame to a loudness level from 0 to 1, and the
 * other logs the milliseconds elapsed between successive calls.
 */
package me.gamelink;

import android.util.Log;

final public class GLAudioHelper {

    private final static double POWER_OFFSET = 40.0;
    private static long mLastTime = 0;

    public static double calculateRMS(short[] pcm) {

        double sum = 0;
        double amplitude = 0;
        double volume = 0;
        for (short data : pcm)
        {
            // normalize
            amplitude = data / 32768.0;
            sum += amplitude * amplitude;
        }


        // The RMS level in dB is mapped linearly from -40..0 dB onto 0..1. RMS 0.1 gives -20 dB,
        // then (-20+40)/40 = 0.5. Silence gives log10(0) = -infinity and clamps to 0. An empty
        // array gives NaN, which passes both clamps unchanged.
        volume = 20 * Math.log10(Math.sqrt( sum / pcm.length ));
        volume = (volume + POWER_OFFSET) / POWER_OFFSET;
        if (volume < 0.0)
            volume = 0.0;
        if (volume > 1.0)
            volume = 1.0;

        return volume;
    }

    public static void printConsumeTime(String msg)
    {
        // The first call only starts the static timer that all callers share, and logs nothing.
        if (mLastTime == 0)
        {
            mLastTime = System.nanoTime();
            return;
        }

        long l = System.nanoTime();
        long ret = l - mLastTime;
        mLastTime = l;// 1ns = 10^-9s

        // transform to millisecond
        ret = ret / (1000 * 1000);

        if (msg.length() > 0)
        {
            Log.i("GameLink", msg + ":" + ret + "ms");
        }

    }
}
