/*
 * Tracks background admin operations in a static concurrent registry keyed by a random UUID. A
 * caller creates a status with newRunningStatus, workers add progress and poll isAborted, end sets
 * the final result, and close removes the status from the registry. Until close, getStatus and
 * abort can find it by id.
 */
package com.calnera.fcs.backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The statuses of the admin operations that run in this server, by id.
 */
public class OperationStatus {
	private static final Map<String, RunningStatus> running = new ConcurrentHashMap<String, RunningStatus>();

	public static Status getStatus(String id) {
		// A null id returns null here, because ConcurrentHashMap.get would throw on it.
		return id == null ? null : running.get(id);
	}

	public static void abort(String id) {
		RunningStatus status = id == null ? null : running.get(id);
		if (status != null) {
			// This only sets a flag: the worker stops when it next checks isAborted, and end then
			// reports the result as aborted.
			status.aborted = true;
		}
	}

	public static class Status {
		public enum Result {
			nothing, running, failed, aborted, succeeded
		}

		protected long start;
		protected long end;
		protected Result result = Result.nothing;

		public Map<String, String> toMap() {
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("start", Long.toString(start));
			map.put("end", Long.toString(end));
			map.put("result", result.toString());
			return map;
		}
	}

	public static class RunningStatus extends Status {
		private final String id = UUID.randomUUID().toString();
		/**
		 * It is volatile because abort writes it from a thread other than the worker that polls
		 * it.
		 */
		private volatile boolean aborted;
		private long curValue;
		private long curCount;

		public static RunningStatus newRunningStatus() {
			RunningStatus status = new RunningStatus();
			status.start = System.currentTimeMillis();
			status.result = Result.running;
			running.put(status.id, status);
			return status;
		}

		public String getId() {
			return id;
		}

		public boolean isAborted() {
			return aborted;
		}

		public void setFailed() {
			result = Result.failed;
		}

		/**
		 * Adds bytes and files done, or problems found.
		 */
		public synchronized void add(long value, long count) {
			// Shares the object lock with getCurValue and getCurCount, so a status query never
			// reads a half-updated long or a count that doesn't match its value.
			curValue += value;
			curCount += count;
		}

		public void end() {
			end = System.currentTimeMillis();
			// A result already set to failed stays failed, even if the operation was also aborted.
			if (result == Result.running) {
				result = aborted ? Result.aborted : Result.succeeded;
			}
		}

		public void close() {
			running.remove(id);
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		public Result getResult() {
			return result;
		}

		public synchronized long getCurValue() {
			return curValue;
		}

		public synchronized long getCurCount() {
			return curCount;
		}

		@Override
		public Map<String, String> toMap() {
			Map<String, String> map = super.toMap();
			map.put("size", Long.toString(getCurValue()));
			map.put("count", Long.toString(getCurCount()));
			return map;
		}
	}
}
