package com.calnera.client.fcs.http;

import java.io.IOException;

/**
 * The checksum of the bytes written differs from the one the database holds.
 */
public class FcsBadDBChecksumException extends IOException {
	private static final long serialVersionUID = 1L;

	public FcsBadDBChecksumException(String message) {
		super(message);
	}
}
