package com.calnera.jdl;

/**
 * Stand-in for the database kernel's description of one file of a business object, which cannot
 * be had here.
 */
public class bosBusinessObjectProxySt {
	public String objectid;
	public String format;
	public String fileName;
	public String store;
	public String locationOverride;
	public String size;
	public String hashName;
	public String alternativeVersion;
	public String checksum;
	public boolean lock;
	public boolean append;
	public boolean isReplicated;
	public int vcIndex;
}
