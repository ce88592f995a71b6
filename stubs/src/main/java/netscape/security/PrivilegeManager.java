package netscape.security;

/**
 * Stand-in for an old browser's privilege manager, which cannot be had here: no privilege is
 * granted.
 */
public class PrivilegeManager {
	public static void enablePrivilege(String privilege) {
		throw new SecurityException("no browser privilege " + privilege);
	}
}
