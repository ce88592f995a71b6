package com.calnera.jdl;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be had
 * here: a declaration only, one group of a path query's criteria.
 */
public class bosPathQueryItems {
	public String[] items;

	public bosPathQueryItems(String[] items) {
		this.items = items;
	}
}
