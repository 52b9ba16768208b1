package com.iflytek.speech;

import android.os.RemoteException;

/** Stand-in for the speech-service SDK: hears a recognizer's session; Stub is the base listeners extend. */
public interface RecognizerListener {
	void onVolumeChanged(int volume) throws RemoteException;

	void onResult(RecognizerResult result, boolean isLast) throws RemoteException;

	void onError(int errorCode) throws RemoteException;

	void onEndOfSpeech() throws RemoteException;

	void onBeginOfSpeech() throws RemoteException;

	abstract class Stub implements RecognizerListener {
	}
}
