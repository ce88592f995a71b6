package matrix.util;

/**
 * Stand-in for the browser host's check of the browser that runs an applet, which cannot be had
 * here: it reads the vendor of the running Java.
 */
public class MxSecurityManager {
	public static boolean isNetscape() {
		return System.getProperty("java.vendor", "").startsWith("Netscape");
	}

	public static boolean isIE() {
		return System.getProperty("java.vendor", "").startsWith("Microsoft");
	}
}
