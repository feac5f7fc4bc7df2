/*
 * Wraps a single shared speech SDK recognizer that turns audio pushed by the caller into text and
 * reports it through GameLink. init(sdkKey) must run first; it creates the SDK utility and the
 * recognizer once, and until then the other public methods return without effect. A session is
 * startRecognizing(key), then repeated feedData calls, then stopRecognizing. The listener collects
 * partial results in mIatResults, and on the last result or an error, postResult dispatches the
 * joined text together with the session key. canWriteAudio gates feeding; it is cleared by
 * stopRecognizing, by end of speech and by errors.
 */
package me.gamelink;

import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GLSpeechRecognizer {
    private String mSpeechResult = "";
    /**
     * volatile because it is written both from the listener callbacks and from the public methods,
     * and read in feedData.
     */
    private volatile Boolean canWriteAudio = false;

    private static GLSpeechRecognizer mInstance;

    public static GLSpeechRecognizer getInstance() {

        if (mInstance == null) {
            mInstance = new GLSpeechRecognizer();
        }

        return mInstance;
    }

    private SpeechRecognizer mSpeechRecognizer = null;
    private InitListener mInitListener;
    private GameLink gameLink = GameLink.getInstance();

    // Partial recognition results keyed by their "sn", in arrival order
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    /**
     * Key of the current session, passed back unchanged with its result.
     */
    private String muKey = "";

    private RecognizerListener recognizerListener;

    /**
     * Stores this chunk's text under its "sn" value and rebuilds mSpeechResult by joining every
     * stored chunk in first-arrival order. A repeated sn replaces its text in place. For example,
     * sn 1 -> "hello" and sn 2 -> " world" give "hello world". If the JSON cannot be parsed, sn
     * stays null and the chunk is stored under the null key.
     */
    private void parseResult(RecognizerResult results) {
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }

        mSpeechResult = resultBuffer.toString();
    }

    /**
     * Called once from init, so every later session uses Chinese dictation on audio described as
     * 16000 Hz.
     */
    public void setParam() {

        mSpeechRecognizer.setParameter("params", null);
        mSpeechRecognizer.setParameter("domain", "iat");
        // Audio is supplied through writeAudio in feedData
        mSpeechRecognizer.setParameter("audio_source", "-1");
        mSpeechRecognizer.setParameter("language", "zh_cn");
        mSpeechRecognizer.setParameter("sample_rate", "16000");
    }

    /**
     * Does nothing once a recognizer exists, so only the first sdkKey is used. The listeners are
     * created before the recognizer because createRecognizer takes mInitListener, and
     * startRecognizing later passes recognizerListener.
     */
    public void init(String sdkKey) {
        if (mSpeechRecognizer != null) {
            return;
        }

        mInitListener = new InitListener() {
            @Override
            public void onInit(int code) {
                // A non-zero init code is only logged; the recognizer is still kept and used.
                if (code != 0) {
                    Log.e("GameLink", "\u8bed\u97f3\u8bc6\u522b\u521d\u59cb\u5316\u5931\u8d25");
                }
            }
        };

        recognizerListener = new RecognizerListener() {

            @Override
            public void onEndOfSpeech() {
                canWriteAudio = false;
            }

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                parseResult(results);
                // Only the final chunk triggers a dispatch; earlier chunks just update
                // mSpeechResult.
                if (isLast) {
                    postResult();
                }
            }

            @Override
            public void onError(SpeechError error) {
                canWriteAudio = false;
                // Clearing the text makes the error dispatch an empty string, since postResult
                // maps null to "".
                mSpeechResult = null;
                postResult();
            }

            @Override
            public void onVolumeChanged(int volume, byte[] audio) {

            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

            }
        };

        SpeechUtility.createUtility(gameLink.getContext(), "appid=" + sdkKey);
        this.mSpeechRecognizer = SpeechRecognizer.createRecognizer(gameLink.getContext(), mInitListener);
        setParam();
    }

    /**
     * Clears the text and the chunk map so the new session does not append to the previous one.
     * Records the key sent back with the result, then opens the audio gate before listening
     * starts.
     */
    public void startRecognizing(String muKey) {
        if (this.mSpeechRecognizer == null) {
            return;
        }

        this.mSpeechResult = "";
        this.muKey = muKey;

        mIatResults.clear();
        canWriteAudio = true;
        mSpeechRecognizer.startListening(this.recognizerListener);
    }

    public void feedData(byte[] data) {
        if (this.mSpeechRecognizer == null) {
            return;
        }

        // Audio is dropped unless the gate is open, the recognizer is listening and the data is
        // non-empty; otherwise the whole array is written.
        if (canWriteAudio && this.mSpeechRecognizer.isListening() && data != null && data.length > 0) {
            mSpeechRecognizer.writeAudio(data, 0, data.length);
        }
    }

    public void stopRecognizing() {
        if (this.mSpeechRecognizer == null) {
            return;
        }

        // Closing the gate first makes feedData stop writing before the recognizer is stopped.
        canWriteAudio = false;
        if (this.mSpeechRecognizer.isListening()) {
            this.mSpeechRecognizer.stopListening();
        }
    }

    /**
     * Turns a null result into an empty string and sends it to GameLink with event type 3 and the
     * session key.
     */
    private void postResult() {

        if (this.mSpeechResult == null) {
            this.mSpeechResult = "";
        }

        GameLink.getInstance().dispatchEvent(3, 0L, this.mSpeechResult, this.muKey);
    }
}
