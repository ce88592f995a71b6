package com.calnera.jdl;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be had
 * here: a declaration only, whose values the stand-in does not keep.
 */
public class bosAttrLiteSt {
	public bosAttrLiteSt(String name, boolean multiLine, boolean resetOnClone, boolean resetOnRevision, int maxLength, String value,
			String[] values, boolean hidden, int kind, int minKind, int maxKind, int index, boolean singleValue, boolean multiValue,
			boolean rangeValue) {
	}
}
