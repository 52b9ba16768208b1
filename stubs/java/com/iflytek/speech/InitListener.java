package com.iflytek.speech;

/** Stand-in for the speech-service SDK: told when a recognizer is ready. */
public interface InitListener {
	void onInit(ISpeechModule module, int code);
}
