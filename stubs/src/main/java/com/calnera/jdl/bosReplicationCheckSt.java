package com.calnera.jdl;

/**
 * Stand-in for the database kernel's answer to a replication check, which cannot be had here: the
 * files asked for and, at the same index, their copies in the locations asked for.
 */
public class bosReplicationCheckSt {
	public bosBusinessObjectProxySt[] inList;
	public bosBusinessObjectProxySt[] copyList;
}
