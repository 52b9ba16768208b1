/*
 * Callbacks for the stages of one account's login, each keyed by that account's id.
 */
package com.gartetor.school;

/**
 * 登录状态的回调
 */
public interface LoginStateListener {

	void loginStart(int accountId);

	void loginFinish(int accountId);

	void loginError(int accountId, String msg);

	void updateUI(int accountId);

	void onCompeleteInfoDialogDismiss(int accountId);
}
