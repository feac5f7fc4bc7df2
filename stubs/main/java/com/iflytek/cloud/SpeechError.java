/*
 * Stand-in for iFlytek's recognizer error (no recognizer engine is served here).
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

	public SpeechError(String message) {
		super(message);
	}
}
