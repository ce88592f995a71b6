package com.calnera.threadpool;

/**
 * Runs tasks in the background.
 */
public interface ThreadPool {
	void invokeLater(Runnable task);
}
