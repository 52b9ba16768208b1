package com.iflytek.speech;

/** Stand-in for the speech-service SDK: one result as JSON ({"sn","ls","bg","end","ws":[{"bg","cw":[{"w","sc"}]}]}). */
public class RecognizerResult {
	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
