package com.calnera.fcs.common;

public class FileURLDefaultPolicy extends FileURLDatePolicy {
	public FileURLDefaultPolicy() {
		super(calculateExpiration());
	}
	
	/**
	 * Epoch time is cut to midnight UTC, then moved to 02:00 UTC the next day, so a URL made at
	 * 10:30 UTC lasts 15.5 hours.
	 */
	private static long calculateExpiration() {
		long now = System.currentTimeMillis();
		now = now - (now % 86400000L);
		now += 86400000L; // move to next day
		now += 7200000L; // plus two hours
		return now;
	}
}
