package com.calnera.jdl;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be had
 * here: a declaration only, a path query.
 */
public class bosPathQuerySt {
	public bosQueryClauseSt clause;
	public short limit;
	public short queryKind;
	public bosPathQueryItems[] items;
	public boolean substituteIndxName;
}
