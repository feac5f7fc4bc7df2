/*
 * Records the microphone on its own thread at 16 kHz mono 16-bit, cuts the stream into 320-sample
 * (20 ms) frames and encodes each one with native code. Without realtime, encoded frames are
 * written to a file named by appending a random hex string to path, and the raw PCM is fed to
 * GLSpeechRecognizer. In realtime mode, each read's encoded bytes go to native sendVoiceData
 * instead. Recording ends after 1500 frames or when native shouldStop returns true, and run
 * reports start, failure and end through GameLink events.
 */
package me.gamelink;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class GLAudioRecordTask extends Thread {
    private String path;
    private String uKey;
    private boolean mRealtime;
    private AudioRecord mRecorder;
    private int mMinBufferSize = 0;
    /**
     * Holds the message from the last failed attempt, which run sends with the failure event.
     */
    private String mExceptionMessage = "";

    public void setRealtime(boolean realtime) {
        mRealtime = realtime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getuKey() {
        return uKey;
    }

    public void setuKey(String uKey) {
        this.uKey = uKey;
    }

    private native void initEncoder();

    private native byte[] encode(short[] pcm);

    private native void destroyEncoder();

    private native boolean shouldStop();

    private native void updateRecordingState(float volume, int timestamp);

    private native void sendVoiceData(byte[] buffer, int frameCnt);

    private boolean createRecorder()
    {
        // Up to three attempts are made. A failed attempt releases any half-built recorder, so the
        // next attempt starts fresh.
        int retry = 3;
        boolean ret = false;

        while (retry > 0)
        {
            try
            {
                mMinBufferSize = AudioRecord.getMinBufferSize(
                        16000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                mMinBufferSize = mMinBufferSize * 8;
                Log.i("GameLink", "min buffer size:" + mMinBufferSize);

                mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize);
                mRecorder.startRecording();
                ret = true;
                break;
            }
            catch (Exception e)
            {
                mExceptionMessage = e.getMessage();
                Log.e("GameLink", "creating recorder failed:" + mExceptionMessage);
                e.printStackTrace();
                try {
                    if (mRecorder != null) {
                        mRecorder.release();
                        mRecorder = null;
                    }
                }
                catch (Exception e2)
                {

                }
            }

            retry--;
        }

        return ret;
    }

    /**
     * Converts to little-endian bytes, low byte first: 0x1234 becomes 0x34, 0x12, and -2 (0xFFFE)
     * becomes 0xFE, 0xFF.
     */
    byte[] shortArrayToByteArray(short[] buffer)
    {
        int arrLen = buffer.length;
        int index = 0;
        byte[] rtn = new byte[arrLen * 2];

        for (int i = 0; i != arrLen; i++)
        {
            rtn[index++] = (byte) (buffer[i] & 0x00FF);
            rtn[index++] = (byte) ((buffer[i] & 0xFF00) >> 8);
        }
        return rtn;
    }

    private void record(String path)
    {
        byte[] encodedFrameBuffer = null;
        FileOutputStream out = null;
        int position = 0;
        int frameCnt = 0;

        if (mRecorder == null)
        {
            return;
        }

        // If the file cannot be opened, out stays null. The first write then throws, and the outer
        // catch ends recording.
        if (!mRealtime)
        {
            try {
                File file = new File(path);
                out = new FileOutputStream(file);
            } catch (Exception e) {
                out = null;
            }
        }

        short[] pcmFrameBuffer = new short[320];
        int readCnt = 0;
        int prefixLength = 0;
        short[] pcmConsumeShorts = null;
        int consumeLength = 0;

        try {
            // Each read fills pcmFrameBuffer after any leftover samples, so readCnt never exceeds
            // 320 and at most one frame is encoded per read. A read that returns 0 or an error
            // code ends the loop.
            while ((readCnt = mRecorder.read(pcmFrameBuffer, prefixLength, (pcmFrameBuffer.length - prefixLength))) > 0) {

                readCnt += prefixLength;
                pcmConsumeShorts = new short[readCnt];
                System.arraycopy(pcmFrameBuffer, 0, pcmConsumeShorts, 0, pcmConsumeShorts.length);

                consumeLength = 0;

                encodedFrameBuffer = new byte[readCnt];
                position = 0;
                short[] buffer = null;
                while ((readCnt - consumeLength) >= 320) {
                    buffer = new short[320];
                    System.arraycopy(pcmConsumeShorts, consumeLength, buffer, 0, buffer.length);

                    byte[] bytesBuffer = shortArrayToByteArray(buffer);

                    byte[] audioByte = encode(buffer);
                    if (!mRealtime)
                    {
                        GLSpeechRecognizer.getInstance().feedData(bytesBuffer);
                        out.write(audioByte);
                    }
                    else
                    {
                        System.arraycopy(audioByte, 0, encodedFrameBuffer, position, audioByte.length);
                        position += audioByte.length;
                    }

                    frameCnt++;
                    consumeLength += buffer.length;

                    // notify recording state
                    updateRecordingState((float)GLAudioHelper.calculateRMS(buffer), frameCnt * 20);

                    // At 20 ms each, 1500 frames cap a recording at 30 seconds. The outer check
                    // repeats this test so that the read loop is left too.
                    if (frameCnt >= 1500 || shouldStop()) {
                        break;
                    }
                }

                // send voice data
                if (mRealtime)
                {
                    // Passes the count of encoded bytes collected, which is 0 when the read did
                    // not complete a frame.
                    sendVoiceData(encodedFrameBuffer, position);
                }

                // keep the unconsumed samples for the next read
                prefixLength = readCnt - consumeLength;
                // Example: a read of 200 samples with no leftover encodes nothing and moves all
                // 200 samples to the front, so the next read asks for only 120.
                if (prefixLength > 0)
                {
                    System.arraycopy(pcmConsumeShorts, consumeLength, pcmFrameBuffer, 0, prefixLength);
                }

                if (frameCnt >= 1500 || shouldStop()) {
                    Log.i("GameLink", "file size:" + (frameCnt * 41));
                    if (!mRealtime)
                    {
                        GLSpeechRecognizer.getInstance().stopRecognizing();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The loop may also end on a failed read or an exception; stopping again does nothing.
        if (!mRealtime)
        {
            GLSpeechRecognizer.getInstance().stopRecognizing();
        }

        try
        {
            // out is null when the file could not be opened; the recorder is still released.
            if (!mRealtime && out != null)
            {
                out.close();
            }
            mRecorder.stop();
            mRecorder.release();
        }
        catch(Exception e) {
            Log.e("GameLink", "recording exception:" + e.getMessage());
        }

        mRecorder = null;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        Log.i("GameLink", "[+]recording task(realtime:" + mRealtime + ")");

        // If all three attempts failed, run reports 262 with the saved message and never creates
        // the encoder.
        if (!createRecorder())
        {
            GameLink.getInstance().dispatchEvent(0, 262L, mExceptionMessage, getuKey());
            return;
        }

        // path acts as a prefix: the UUID without dashes, 32 hex characters, is appended to form
        // the file name.
        String fileName = UUID.randomUUID().toString().replace("-", "");
        path += fileName;
        Log.i("GameLink", "file name:" + fileName);

        // The start event carries the full path before any audio is captured.
        GameLink.getInstance().dispatchEvent(0, 0L, path, getuKey());

        initEncoder();

        if (!mRealtime)
        {
            // The recognizer is started before record feeds it, and record stops it when capturing
            // ends.
            GLSpeechRecognizer.getInstance().startRecognizing(getuKey());
        }

        record(path);

        destroyEncoder();

        GameLink.getInstance().dispatchEvent(2, getuKey());

        Log.i("GameLink", "[-]recording task");
    }
}
