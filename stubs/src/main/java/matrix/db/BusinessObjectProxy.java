package matrix.db;

/**
 * Stand-in for 001_com's BusinessObjectProxy (a file of a business object's format), whose build
 * needs the backend's CommonFunctions and the kernel's replication calls. It has the members of
 * that class that the built code calls.
 */
public class BusinessObjectProxy {
	private final String oid;
	private final String format;
	private final String fileName;
	private String locationOverride = "";

	public BusinessObjectProxy(String oid, String format, String fileName) {
		this.oid = oid;
		this.format = format;
		this.fileName = fileName;
	}

	public String getOID() {
		return oid;
	}

	public String getFormat() {
		return format;
	}

	public String getFileName() {
		return fileName;
	}

	public String getLocationOverride() {
		return locationOverride;
	}

	public void setLocationOverride(String locationOverride) {
		this.locationOverride = locationOverride;
	}
}
