package com.iflytek.speech;

import android.content.Context;

/** Stand-in for the speech-service SDK: the installed service, which here always has its engine. */
public class SpeechUtility {
	private static final SpeechUtility utility = new SpeechUtility();

	public static SpeechUtility getUtility(Context context) {
		return utility;
	}

	public void setAppid(String appid) {
	}

	public String[] queryAvailableEngines() {
		return new String[] { "iat" };
	}

	public String getComponentUrl() {
		return "http://speech.service.example/SpeechService.apk";
	}
}
