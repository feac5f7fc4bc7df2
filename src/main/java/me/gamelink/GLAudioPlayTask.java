/*
 * Plays a voice clip on its own thread through a 16 kHz mono 16-bit AudioTrack, with native code
 * decoding 41-byte encoded frames into 320-sample (20 ms) PCM frames. The source is either a whole
 * file read at once or, in realtime mode, packets taken from the static voiceBlockingQueue, which
 * clearVoiceCache creates and FillOpusData fills. Each frame's loudness is stored by frame index.
 * The track's 10 ms periodic callback looks up the level for the current playback position and
 * reports it through updatePlayingState.
 */
package me.gamelink;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class GLAudioPlayTask extends Thread implements AudioTrack.OnPlaybackPositionUpdateListener {

    private String path;
    private String uKey;
    private boolean mRealtime;
    private AudioTrack mPlayer;
    private float[] volumeList = null;
    /**
     * This queue is shared by every play task and must be created by clearVoiceCache before
     * FillOpusData is called.
     */
    public static LinkedBlockingQueue<OpusData> voiceBlockingQueue;
    private long mTag;

    static class OpusData
    {
        byte[] data;
    }

    public void setPath(String path) {
        this.path = path;
        // A path of exactly one character selects realtime mode, where data comes from
        // voiceBlockingQueue instead of a file.
        this.mRealtime = path.length() == 1;
    }

    public String getuKey() {
        return uKey;
    }

    public void setuKey(String uKey) {
        this.uKey = uKey;
    }

    private native void initDecoder();

    private native short[] decode(byte[] encoded);

    private native void destroyDecoder();

    private native boolean shouldStop();

    private native void updatePlayingState(float volume, int timestamp);

    private void createPlayer()
    {
        int minBufferSize = AudioTrack.getMinBufferSize(16000,  AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);


        // The track buffer is four times the minimum. At 16000 Hz, the notification period of 160
        // frames set below is 10 ms, half a 20 ms frame.
        mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,  AudioFormat.ENCODING_PCM_16BIT,  minBufferSize*4, AudioTrack.MODE_STREAM);
        mPlayer.setStereoVolume(1.0f, 1.0f);//设置当前音量大小

        // Set the period for periodic notifications - 10ms
        mPlayer.setPositionNotificationPeriod(160);
        mPlayer.setPlaybackPositionUpdateListener(this);
    }

    public void setTag(long tag){
        mTag = tag;
    }

    /**
     * A volume of -1 reads the stored level; any other value writes it. The method is synchronized
     * because both the decoding loop and onPeriodicNotification use volumeList. An index past the
     * end, or a null list as in realtime mode, returns 0 and stores nothing.
     */
    public synchronized float accessVolume(int index, float volume)
    {
        if (volumeList == null || index >= volumeList.length)
        {
            return 0;
        }

        if (volume == -1)
        {
            return volumeList[index];
        }
        else
        {
            volumeList[index] = volume;
            return volume;
        }
    }

    private void play(String path)
    {
        FileInputStream in = null;
        byte[] data = null;
        int length = 0;
        int frameCnt = 0;

        try
        {
            if (!mRealtime)
            {
                File file = new File(path);
                in = new FileInputStream(file);
                length = in.available();
                data = new byte[length];
                in.read(data);
                in.close();
                // Trailing bytes that do not fill a 41-byte frame are never played. For example,
                // 1000 bytes give 24 frames and leave 16 bytes over.
                frameCnt = length / 41;
                if (frameCnt > 0)
                {
                    volumeList = new float[frameCnt];
                }
            }

            GameLink.getInstance().dispatchEvent(4, getuKey());

        }
        catch(Exception e)
        {
            // A failed open or read stops and releases the player and reports the exception
            // message. run still destroys the decoder afterwards.
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception e2)
            {
            }
            if (mPlayer != null)
            {
                mPlayer.stop();
                mPlayer.release();
            }
            GameLink.getInstance().dispatchEvent(4, 266L, e.getMessage(), getuKey());
            return;
        }

        int cnt = 0;
        // realtime: wait for the first voice packet
        if (mRealtime)
        {
            // take blocks until FillOpusData queues the first packet. An interrupt leaves data
            // null, so nothing is played.
            try
            {
                data = voiceBlockingQueue.take().data;
                length = data.length;
            }
            catch (Exception e)
            {
                data = null;
            }
        }

        while(data != null)
        {
            for (int index = 0; length - index >= 41 && !shouldStop(); index += 41)
            {
                cnt++;
                byte[] buffer = new byte[41];
                System.arraycopy(data, index, buffer, 0, buffer.length);
                short[] pcmBuffer = decode(buffer);
                float volume = (float)GLAudioHelper.calculateRMS(pcmBuffer);

                // cnt - 1 is the frame's index, matching the 20 ms slot that
                // onPeriodicNotification computes from the playback position.
                accessVolume(cnt - 1, volume);

                playFrameBuffer(pcmBuffer);
            }

            // receive new data
            if (mRealtime && !shouldStop())
            {
                try
                {
                    data = voiceBlockingQueue.take().data;
                    length = data.length;
                    if (data == null)
                    {
                        break;
                    }
                }
                catch (Exception e)
                {
                    data = null;
                }
            }
            else
            {
                break;
            }
        }

        if (mPlayer != null)
        {
            int headPosition = 0;
            int count = 0;
            float position = 0.f;
            // wait until all played frames have been rendered
            while (!shouldStop() && cnt > 0)
            {
                headPosition = mPlayer.getPlaybackHeadPosition();
                position = headPosition * 1.0f / mPlayer.getPlaybackRate() * 1000;
                // Waits until the head reaches the end of the written audio; for example, 50
                // frames at 20 ms is 1000 ms, or 16000 samples. A head still at position 0 is
                // given up on after four such polls, with 5 ms sleeps between them.
                if ((position == (cnt * 20)) || (position == 0 && (++count >=4)))
                {
                    break;
                }
                try {
                    sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mPlayer.stop();
            mPlayer.release();
        }

        GameLink.getInstance().dispatchEvent(6, mTag, path, getuKey());
    }

    public void playFrameBuffer(short[] buffer)
    {

        // Assumes each decoded frame holds exactly 320 samples, because the count is fixed rather
        // than taken from buffer.length.
        int offset = 0;
        do {
            // write may accept fewer samples than asked, so it loops until all 320 are written;
            // an error code (negative) drops the rest of the frame.
            int written = mPlayer.write(buffer, offset, 320 - offset);
            if (written < 0)
            {
                break;
            }
            offset += written;
            int headPosition = mPlayer.getPlaybackHeadPosition();
            float position = headPosition * 1.0f / mPlayer.getPlaybackRate() * 1000;
        } while (offset < 320);
        mPlayer.flush();
    }


    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        Log.i("GameLink", "[+]playing task");

        createPlayer();

        mPlayer.play();

        initDecoder();

        play(path);

        destroyDecoder();

        Log.i("GameLink", "[-]playing task");
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {
        try
        {
            // The playback position in ms divided by 20 gives the frame index: a head of 8000 at
            // 16000 Hz is 500 ms, which is frame 25.
            int headPosition = mPlayer.getPlaybackHeadPosition();
            float position = headPosition * 1.0f / mPlayer.getPlaybackRate() * 1000;
            updatePlayingState(accessVolume((int)(position / 20), -1), (int)position);
        }
        catch (Exception e)
        {
            Log.e("GameLink", "onPeriodicNotification, exception(%s) " + e.getMessage());
        }
    }

    public static void clearVoiceCache()
    {
        // Creates the shared queue on first use, then drops any packets left from an earlier clip.
        if (voiceBlockingQueue == null)
        {
            voiceBlockingQueue = new LinkedBlockingQueue<OpusData>();
        }
        voiceBlockingQueue.clear();
    }

    public static void FillOpusData(byte[] buffer)
    {
        OpusData tmpData = new OpusData();
        tmpData.data = buffer;
        // put on this unbounded queue does not block. If clearVoiceCache never ran, the null queue
        // throws and the packet is only logged.
        try
        {
            voiceBlockingQueue.put(tmpData);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
