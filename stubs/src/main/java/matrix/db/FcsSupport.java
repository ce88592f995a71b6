package matrix.db;

import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.jdl.bosLocationSt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
	 * The servlet address of the file server at fcsURL, else of the one beside the server that
	 * connect names; null when there is neither.
	 */
	public static String getURL(Context context, String action, String fcsURL, String location, String connect) {
		String base = fcsURL == null || fcsURL.isEmpty() ? connect : fcsURL;
		return base == null || base.isEmpty() ? null : base + "/servlet/fcs";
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

	/**
	 * The one local file of an import: the file that path names, under the mount directory when
	 * one is given.
	 */
	public static class AdkInputStreamSource implements InputStreamSource_2 {
		private final File file;
		private boolean done;

		public AdkInputStreamSource(String path, String mount) {
			file = mount == null || mount.isEmpty() ? new File(path) : new File(mount, path);
		}

		public boolean hasNext() {
			return !done;
		}

		public String getFileName() {
			return file.getName();
		}

		public String getFormat() {
			return "";
		}

		public InputStream getInputStream() throws IOException {
			return new FileInputStream(file);
		}

		public void next() {
			done = true;
		}
	}

	/**
	 * Writes the files of an export into the directory, under their own names or the alternative
	 * one.
	 */
	public static class AdkOutputStreamSource implements OutputStreamSource {
		private final File directory;
		private String alternativeFileName;

		public AdkOutputStreamSource(String directory) {
			this.directory = new File(directory);
		}

		public void setAlternativeFileName(String name) {
			alternativeFileName = name;
		}

		public OutputStream getNextOutputStream(String fileName, boolean zip) throws IOException {
			return new FileOutputStream(new File(directory, alternativeFileName != null ? alternativeFileName : fileName));
		}
	}
}
