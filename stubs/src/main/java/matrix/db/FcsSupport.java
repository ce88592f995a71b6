package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's file server support, which cannot be had here.
 */
public class FcsSupport {
	/**
	 * The servlet address of the file server at fcsURL; "" when there is none.
	 */
	public static String getURL(Context context, String action, boolean secure, String tenant, String storeOrLocation, String override, String fcsURL) throws MatrixException {
		return fcsURL == null || fcsURL.isEmpty() ? "" : fcsURL + "/servlet/fcs";
	}

	/**
	 * Checks the file directory/fileName into the object's format.
	 */
	public static void fcsCheckin(String objectId, Context context, boolean unlock, boolean append, String format, String store, String fileName, String directory) throws MatrixException {
		Kernel.checkin(context, objectId, format, store, fileName, directory);
	}
}
