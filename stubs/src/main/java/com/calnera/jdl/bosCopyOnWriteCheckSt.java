package com.calnera.jdl;

/**
 * Stand-in for the database kernel's split of a copy into files copied by the file server (hc)
 * and files shared until written (cow), which cannot be had here.
 */
public class bosCopyOnWriteCheckSt {
	public bosBusinessObjectProxySt[] hcInList;
	public bosBusinessObjectProxySt[] hcCopyList;
	public int hcSize;
	public bosBusinessObjectProxySt[] cowInList;
	public bosBusinessObjectProxySt[] cowCopyList;
	public int cowSize;
}
