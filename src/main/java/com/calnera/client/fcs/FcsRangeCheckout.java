package com.calnera.client.fcs;

/**
 * Helpers for ranged checkouts.
 */
public class FcsRangeCheckout {

	/**
	 * Strips the optional white space (spaces and horizontal tabs) around a header value.
	 */
	public static String trimOWS(String value) {
		int start = 0;
		int end = value.length();
		while (start < end && (value.charAt(start) == ' ' || value.charAt(start) == '\t'))
			start++;
		while (end > start && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == '\t'))
			end--;
		return value.substring(start, end);
	}
}
