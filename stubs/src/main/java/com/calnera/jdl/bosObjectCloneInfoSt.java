package com.calnera.jdl;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be had
 * here: a declaration only, whose values the stand-in does not keep.
 */
public class bosObjectCloneInfoSt {
	public bosObjectCloneInfoSt(String name, String revision, String vault, boolean copyFiles, boolean copyHistory, boolean keepLogicalId,
			String owner, String organization, String project, String storeOverride, String physicalId, String logicalId, String majorId,
			String versionId, int majorOrder, int minorOrder, boolean copyPaths, boolean keepUpdatestamp, boolean keepReserved) {
	}
}
