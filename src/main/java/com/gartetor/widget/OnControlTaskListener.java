package com.gartetor.widget;

/**
 * Starts or stops a task that waits for something else (an animation) to finish first.
 */
public interface OnControlTaskListener {

	void onExecuteTask();

	void onCancelTask();
}
