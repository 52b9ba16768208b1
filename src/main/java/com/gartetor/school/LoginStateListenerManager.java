/*
 * Fans each login callback out to every registered listener, in the order they were added. Because
 * it is itself a LoginStateListener, it can be handed to code that expects a single listener.
 */
package com.gartetor.school;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each login state on to every listener added.
 */
public class LoginStateListenerManager implements LoginStateListener {

	/**
	 * Kept free of duplicates by addListener's equals check, so a listener added twice is still
	 * called only once per event.
	 */
	private final List<LoginStateListener> listeners = new ArrayList<LoginStateListener>();

	public void addListener(LoginStateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LoginStateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void loginStart(int accountId) {
		// Iterates over a copy so a listener may add or remove listeners from inside its callback
		// without a ConcurrentModificationException. Such changes take effect from the next event
		// onward.
		for (LoginStateListener l : new ArrayList<LoginStateListener>(listeners)) {
			l.loginStart(accountId);
		}
	}

	@Override
	public void loginFinish(int accountId) {
		for (LoginStateListener l : new ArrayList<LoginStateListener>(listeners)) {
			l.loginFinish(accountId);
		}
	}

	@Override
	public void loginError(int accountId, String msg) {
		for (LoginStateListener l : new ArrayList<LoginStateListener>(listeners)) {
			l.loginError(accountId, msg);
		}
	}

	@Override
	public void updateUI(int accountId) {
		for (LoginStateListener l : new ArrayList<LoginStateListener>(listeners)) {
			l.updateUI(accountId);
		}
	}

	@Override
	public void onCompeleteInfoDialogDismiss(int accountId) {
		for (LoginStateListener l : new ArrayList<LoginStateListener>(listeners)) {
			l.onCompeleteInfoDialogDismiss(accountId);
		}
	}
}
