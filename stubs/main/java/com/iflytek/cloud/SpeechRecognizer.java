/*
 * Stand-in for iFlytek's speech recognizer: no recognizer engine is served here. It listens,
 * takes the written audio, and on stopListening ends speech and answers one final result, in the
 * engine's JSON form, with no words.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
	static final String TAG = "SpeechRecognizer";
	private final Map<String, String> mParams = new HashMap<String, String>();
	private RecognizerListener mListener = null;
	private long mAudioBytes = 0;

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		listener.onInit(0);
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		if (value == null) {
			mParams.remove(key);
		} else {
			mParams.put(key, value);
		}
		return true;
	}

	public synchronized int startListening(RecognizerListener listener) {
		mListener = listener;
		mAudioBytes = 0;
		listener.onBeginOfSpeech();
		return 0;
	}

	public synchronized boolean isListening() {
		return mListener != null;
	}

	public synchronized int writeAudio(byte[] buffer, int offset, int length) {
		mAudioBytes += length;
		return 0;
	}

	public synchronized void stopListening() {
		RecognizerListener listener = mListener;
		mListener = null;
		if (listener == null) {
			return;
		}
		Log.i(TAG, "stopListening after " + mAudioBytes + " bytes of " + mParams.get("sample_rate") + " Hz audio");
		listener.onEndOfSpeech();
		listener.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[]}"), true);
	}
}
