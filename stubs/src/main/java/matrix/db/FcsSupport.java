package matrix.db;

import com.calnera.jdl.bosLocationSt;

import java.util.Map;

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
	 * The servlet address of the location's file server, else of the file server beside the
	 * server that connect names; null when there is neither.
	 */
	public static String getURL(Context context, String action, boolean fromServer, String destLocation, bosLocationSt location, String connect) {
		String base = location.fcsURL == null || location.fcsURL.isEmpty() ? connect : location.fcsURL;
		return base == null || base.isEmpty() ? null : base + "/servlet/fcs";
	}

	public static String getURL(Context context, String action, boolean fromServer, bosLocationSt location, String connect) {
		return getURL(context, action, fromServer, null, location, connect);
	}

	/**
	 * Checks the file directory/fileName into the object's format.
	 */
	public static void fcsCheckin(String objectId, Context context, boolean unlock, boolean append, String format, String store, String fileName, String directory) throws MatrixException {
		Kernel.checkin(context, objectId, format, store, fileName, directory);
	}

	/**
	 * The model has no checkin triggers: an object that exists may take files.
	 */
	public static boolean isCheckinEligible(Context context, String objectId, String store) throws MatrixException {
		Kernel.read(context).object(objectId);
		return true;
	}

	public static boolean isVcCheckinEligible(Context context, String objectId) throws MatrixException {
		Kernel.read(context).object(objectId);
		return true;
	}

	/**
	 * Whether the object has the file in the format.
	 */
	public static boolean isCheckoutEligible(Context context, String objectId, String format, String fileName, String locationOverride) throws MatrixException {
		return Kernel.read(context).object(objectId).files.getOrDefault(format, Map.of()).containsKey(fileName);
	}

	/**
	 * Whether the file is an archive already.
	 */
	public static boolean isCompressedFile(Context context, String fileName) {
		return fileName.toLowerCase().matches(".*\\.(zip|gz|jar|7z)");
	}

	public static boolean isZipSyncOn(Context context) {
		return "on".equalsIgnoreCase(Kernel.setting("fcssetting.zipsync"));
	}

	public static boolean isSyncCKSumCHKOn(Context context) {
		return "on".equalsIgnoreCase(Kernel.setting("fcssetting.syncchecksum"));
	}

	/**
	 * Runs the method of the program that the spec "program:method" names, with the arguments.
	 */
	public static String invokeJpoFromSpec(Context context, String spec, String[] args) throws MatrixException {
		String[] parts = spec.split(":", 2);
		if (parts.length != 2) {
			throw new MatrixException("Error: '" + spec + "' is not 'program:method'");
		}
		return JPO.invoke(context, parts[0], new String[0], parts[1], args == null ? new String[0] : args, String.class);
	}

	public static String quote(String name) {
		return "\"" + name + "\"";
	}
}
