package com.ms.security;

/**
 * Stand-in for an old browser's permission names, which cannot be had here.
 */
public class PermissionID {
	public static final PermissionID NETIO = new PermissionID();
}
