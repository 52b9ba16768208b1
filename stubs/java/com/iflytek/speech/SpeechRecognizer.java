package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech-service SDK's recognizer. There is no microphone: it hears the text in
 * {@link #heard} and reports a session for it (begin, volume, the text as one sentence of words,
 * then the last, empty result). Nothing heard gives an empty sentence.
 */
public class SpeechRecognizer {
	public static String heard = "";

	public SpeechRecognizer(Context context, final InitListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInit(new ISpeechModule() {
				}, 0);
			}
		});
	}

	public void setParameter(String key, String value) {
	}

	public void startListening(RecognizerListener listener) {
		try {
			JSONArray ws = new JSONArray();
			for (int i = 0; i < heard.length(); i++) {
				ws.put(new JSONObject().put("bg", i).put("cw", new JSONArray().put(new JSONObject().put("w", heard.substring(i, i + 1)).put("sc", 90))));
			}
			String sentence = new JSONObject().put("sn", 1).put("ls", false).put("bg", 0).put("end", heard.length()).put("ws", ws).toString();
			listener.onBeginOfSpeech();
			listener.onVolumeChanged(heard.isEmpty() ? 0 : 20);
			listener.onResult(new RecognizerResult(sentence), false);
			listener.onResult(new RecognizerResult("{\"sn\":2,\"ls\":true,\"bg\":0,\"end\":0,\"ws\":[]}"), true);
		} catch (JSONException | RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stopListening(RecognizerListener listener) {
	}

	public void cancel(RecognizerListener listener) {
	}

	public void destory() {
	}
}
