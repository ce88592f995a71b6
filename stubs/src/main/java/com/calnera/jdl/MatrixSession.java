package com.calnera.jdl;

/**
 * Stand-in for the database kernel's session handle, which cannot be had here: the host that the
 * session serves. It carries no cookies.
 */
public class MatrixSession {
	private final String host;

	public MatrixSession(String host) {
		this.host = host;
	}

	public String getCookieString() {
		return "";
	}

	public String getHost() {
		return host;
	}
}
