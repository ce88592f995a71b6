/*
 * Installs a JVM-wide java.net.Authenticator at most once. setUpAuth picks the mode from
 * resources: a configured class name wins, then the default FcsAuthenticator if it is enabled, and
 * otherwise none. Every setter checks isSet, checks it again inside the lock and sets it before
 * installing anything, so the first call decides and later calls return silently.
 */
package com.calnera.fcs.common;

import java.net.Authenticator;

public class PortabilityUtils {

	private static Object lock = new Object();
	private static boolean isSet = false;

	/**
	 * 
	 * @param contextConnect
	 */
	public static void setUpAuth(String contextConnect) {

		// Exits early once any mode has been chosen, skipping the resource lookups.
		if (isSet) {
			return;
		}

		try {
			String extensionClass = FcsResources.get("MX_HTTP_CLIENT_AUTHENTICATION_CLASS", null);
			boolean defaultAuth = FcsResources.get("MX_HTTP_DEFAULT_CLIENT_AUTHENTICATION", false);
			boolean encrypt = FcsResources.get("MX_ENCRYPT_NETWORK_CREDENTIALS", false);

			if (!FcsResources.isNull(extensionClass)) {

				PortabilityUtils.setAuthentication(extensionClass);

			} else if (defaultAuth) {

				PortabilityUtils.setDefaultAuthentication(contextConnect, encrypt);

			} else {

				PortabilityUtils.setNoAuthentication();
			}
		} catch (Exception ex) {

			// A failure, such as a bad extension class, is only logged; isSet is already true by
			// then, so no other mode is tried later.
			Logger.log("FCS.PortabilityUtils: setUpAuth failed. " + ex.getMessage() + "\n FCS Authentication Support is disabled.");
		}

	}

	public static void setNoAuthentication() {

		if (isSet) {
			return;
		}

		// To ensure thread safety
		synchronized (lock) {
			if (isSet) {
				return;
			}

			// Marks the choice as made without installing anything, so the JVM's current default
			// Authenticator stays in place.
			isSet = true;
			// No implementation
		}

	}

	/**
	 * 
	 * @param className
	 * @throws Exception
	 */
	public static void setAuthentication(String className) throws Exception {

		if (isSet) {
			return;
		}

		// To ensure thread safety
		synchronized (lock) {
			if (isSet) {
				return;
			}

			// Set before the class is loaded, so a failed load still blocks any later attempt.
			isSet = true;

			try {
				// asSubclass throws if the named class does not extend Authenticator, and the
				// class needs a no-argument constructor.
				Class<?> authenticatorClass = Class.forName(className).asSubclass(Authenticator.class);
				Authenticator.setDefault((Authenticator) authenticatorClass.getDeclaredConstructor().newInstance());
				Logger.log("FCS.PortabilityUtils: setAuthentication " + "by extensionClass : " + className);
			} catch (Exception ex) {
				Logger.log(ex);
				throw ex;
			}
		}
	}

	/**
	 * 
	 * @param contextConnect
	 * @param encrypt
	 * @throws Exception
	 */
	private static void setDefaultAuthentication(String contextConnect, boolean encrypt) throws Exception {

		if (isSet) {
			return;
		}

		// To ensure thread safety
		synchronized (lock) {
			if (isSet) {
				return;
			}

			isSet = true;

			Authenticator.setDefault(new FcsAuthenticator(contextConnect, encrypt));
			Logger.log("FCS.PortabilityUtils: setDefaultAuthentication : "
			    + ((encrypt) ? "Encrypt" : "Plain"));
		}
	}

	/**
	 * 
	 * @param username
	 * @param password
	 * @throws Exception
	 */
	public static void setSimpleAuthentication(String username, String password) throws Exception {

		if (isSet) {
			return;
		}

		// To ensure thread safety
		synchronized (lock) {
			if (isSet) {
				return;
			}

			isSet = true;

			Authenticator.setDefault(new SimpleAuthenticator(username, password));
			Logger.log("FCS.PortabilityUtils: setSimpleAuthentication : "
			        + "username=" + username);
		}
	}
}
