package com.calnera.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on at most the given number of threads, made in the thread group that is set. An
 * idle thread ends after a second, so the pool keeps no process alive once its tasks are done.
 */
public class DefaultThreadPool implements ThreadPool {
	private final ThreadPoolExecutor executor;
	private ThreadGroup group;

	public DefaultThreadPool(int size) {
		executor = new ThreadPoolExecutor(size, size, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), task -> new Thread(group, task));
		executor.allowCoreThreadTimeOut(true);
	}

	public void setThreadGroup(ThreadGroup group) {
		this.group = group;
	}

	public void invokeLater(Runnable task) {
		executor.execute(task);
	}
}
