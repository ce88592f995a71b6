package com.calnera.jdl;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be had
 * here: a declaration only, one event of an object.
 */
public class bosObjectEventSt {
	public String eventOid;
	public String physicalId;
	public String vault;
	public String timestamp;
	public int objectType;
	public int eventType;
	public String details;
	public String ceStamp;
	public bosSelectObjectsSt selectData;
}
