package com.ms.security;

/**
 * Stand-in for an old browser's policy engine, which cannot be had here: no permission is granted.
 */
public class PolicyEngine {
	public static void assertPermission(PermissionID permission) {
		throw new SecurityException("no browser permission");
	}
}
