package com.calnera.jdl;

import java.io.Serializable;

/**
 * Stand-in for the database kernel's description of a store or location, which cannot be had
 * here. Its fields are strings and flags only, as the media URLs carry them as a map.
 */
public class bosLocationSt implements Serializable {
	private static final long serialVersionUID = 1L;

	public String locationName;
	public String storeName;
	public String protocol;
	public String fcsURL;
	public String pathName;
	public String replicationTriggerClass;
	public String deleteTriggerClass;
	public boolean isStore;
	public boolean isReplicated;
	public boolean isHashed;
	public boolean isExternal;
	public boolean isFCSLocation;
	public boolean isDBChecksum;
	public boolean isDBChecksumWarnOnly;
}
