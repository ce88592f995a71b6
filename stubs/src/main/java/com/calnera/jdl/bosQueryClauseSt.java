package com.calnera.jdl;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be had
 * here: a declaration only, the patterns of a query.
 */
public class bosQueryClauseSt {
	public String typePattern;
	public String latticePattern;
	public String where;
}
