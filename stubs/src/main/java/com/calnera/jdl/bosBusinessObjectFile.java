package com.calnera.jdl;

/**
 * Stand-in for the database kernel's interface to the files of one business object, which cannot
 * be had here.
 */
public interface bosBusinessObjectFile {
	public void checkinFCS(boolean lock, boolean append, String format, String store, String location, String fileName, String hashName, String size,
			String checksum) throws Exception;

	public bosFCSReturnSt checkinFCSBegin(boolean append, String format, String store, String fileName) throws Exception;

	public void checkinFCSEnd(bosBusinessObjectProxySt file) throws Exception;

	public void syncMetadata(bosBusinessObjectProxySt file) throws Exception;

	public bosFCSReturnSt checkinVcFCSBegin(String fileName, int vcIndex) throws Exception;

	public bosFCSReturnSt checkoutFCSNew(bosBusinessObjectProxySt file, boolean lightweight) throws Exception;

	public bosFCSReturnSt checkoutVcFCS(bosBusinessObjectProxySt file, boolean lightweight) throws Exception;

	public void copyOnWrite(bosBusinessObjectProxySt[] in, bosBusinessObjectProxySt[] copies) throws Exception;

	public bosCopyOnWriteCheckSt selectCopyOnWrite(bosBusinessObjectProxySt[] in, bosBusinessObjectProxySt[] copies) throws Exception;

	public bosLocationSt getCheckinFCSLocation(String store, String locationOverride) throws Exception;

	public bosLocationSt getCheckoutFCSLocation(String format, String fileName, String locationOverride) throws Exception;

	public bosLocationSt getVcFCSLocation(int vcIndex, String locationOverride) throws Exception;

	public void fastSync(bosBusinessObjectProxySt[] files) throws Exception;

	public bosReplicationCheckSt checkReplicationStatus(bosBusinessObjectProxySt[] files, boolean checkAll) throws Exception;
}
