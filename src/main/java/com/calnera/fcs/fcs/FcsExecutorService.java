/*
 * Runs request work on a shared pool of daemon threads under two limits: the per-request slots
 * counted by FcsContext and the global thread count nThreads. Each submit first takes a request
 * slot, then hands the task to the pool in a wrapper that releases the slot when the task
 * finishes. If the pool is absent, the request has no slots left or the pool rejects the task, the
 * Callable form runs the task at once on the caller's thread. In the same cases the Runnable form
 * returns false, so the caller must run the task itself.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class FcsExecutorService {

	private static ThreadPoolExecutor _pool = null;
	private static int nThreads = FcsResources.nbGlobalAsyncOp();
	
	public static void initpool() {
			// The SynchronousQueue holds nothing, so with core and maximum both set to nThreads a
			// task is accepted only when one of those threads can take it at once; otherwise
			// AbortPolicy throws RejectedExecutionException.
			_pool = new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.AbortPolicy());
			_pool.setThreadFactory(new ThreadFactory() {
			private final AtomicInteger threadNumber = new AtomicInteger(1);
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setDaemon(true);
				t.setName("FcsExecutorService-" + threadNumber.getAndIncrement());
				return t;
			}
		});
	}

	public static void shutdown() {
		if(_pool != null) {
			_pool.shutdown();
		}
	}

	
	public static <T> Future<T> submit(FcsContext ctx, Callable<T> task) throws FcsException{
		if(_pool != null && ctx.canAsyncOP()) {
			Logger.log("Async", ctx, "Global Thread Usage :" + _pool.getActiveCount() + "/" + nThreads);
			try {
				Future<T> ret = _pool.submit(new CallableWithRelease<T>(task, ctx));
				Logger.log("Async", ctx , "Thread Provided");
				return ret;
			}catch (RejectedExecutionException e) {
				// Gives back the slot taken by canAsyncOP, because the wrapper that would have
				// released it never runs.
				ctx.releaseAsyncOP();
			}
		}
		Logger.log("Async", ctx , "No Thread Available");
		return new SyncFutur<T>(task);
	}
	
	public static boolean submit(FcsContext ctx, Runnable task) throws FcsException{
		if(_pool != null && ctx.canAsyncOP()) {
			Logger.log("Async", ctx, "Global Thread Usage :" + _pool.getActiveCount() + "/" + nThreads);
			try {
				_pool.submit(new RunnableWithrelease(task, ctx));
				Logger.log("Async", ctx , "Thread Provided");
				return true;
			}catch (RejectedExecutionException e) {
				ctx.releaseAsyncOP();
			}
		}
		Logger.log("Async", ctx , "No Thread Available");
		return false;
	}

	/**
	 * Already completed future: the constructor runs the task, so submit blocks until the task
	 * ends, and any exception surfaces there as FcsException rather than from get.
	 */
	static class SyncFutur<V> implements Future<V>{
		V ret;
		public SyncFutur(Callable<V> task) throws FcsException {
			try {
				ret = task.call();
			} catch (Exception e) {
				throw new FcsException(e);
			}
		}
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// can't cancel
			return false;
		}
		@Override
		public boolean isCancelled() {
			return false;
		}
		@Override
		public boolean isDone() {
			return true;
		}
		@Override
		public V get() throws InterruptedException, ExecutionException {
			return ret;
		}
		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return ret;
		}
	}
	
	static class RunnableWithrelease implements Runnable {
		private Runnable runnable;
		private FcsContext ctx;
		public RunnableWithrelease(Runnable runnable, FcsContext ctx) {
			this.runnable = runnable;
			this.ctx = ctx;
		}
		@Override
		public void run() {
			try {
				runnable.run();
			} finally {
				// The finally keeps the per-request count correct even when the task throws.
				ctx.releaseAsyncOP();
			}
		}
	}
	static class CallableWithRelease<X> implements Callable<X> {
		private Callable<X> callable;
		private FcsContext ctx;
		public CallableWithRelease(Callable<X> callable, FcsContext ctx) {
			this.callable = callable;
			this.ctx = ctx;
		}
		@Override
		public X call() throws Exception { 
			try {
				return callable.call(); 
			} finally {
				ctx.releaseAsyncOP();
			}
		}
	}
}
