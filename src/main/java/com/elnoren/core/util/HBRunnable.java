/*
 * Runnable that also reports a priority and a daemon flag to whatever runs it.
 */
package com.elnoren.core.util;

/**
 * 带优先级与守护标记的任务
 */
public interface HBRunnable extends Runnable {
	int getPriority();

	boolean isDaemon();
}
