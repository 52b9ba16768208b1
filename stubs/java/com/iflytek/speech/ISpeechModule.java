package com.iflytek.speech;

/** Stand-in for the speech-service SDK: the engine module handed to an InitListener. */
public interface ISpeechModule {
}
