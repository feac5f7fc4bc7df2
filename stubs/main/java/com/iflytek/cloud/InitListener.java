/*
 * Stand-in for iFlytek's init callback (no recognizer engine is served here).
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
