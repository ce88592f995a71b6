/*
 * Supplies the same credentials for every host and scheme the JDK asks about.
 */
package com.calnera.fcs.common;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every authentication request with one fixed user and password.
 */
public class SimpleAuthenticator extends Authenticator {
	private final String username;
	private final String password;

	public SimpleAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// A null password becomes an empty char array, since PasswordAuthentication cannot copy a
		// null array.
		return new PasswordAuthentication(username, password == null ? new char[0] : password.toCharArray());
	}
}
