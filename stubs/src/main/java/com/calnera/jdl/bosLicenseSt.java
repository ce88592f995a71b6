package com.calnera.jdl;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be had
 * here: a declaration only, a licence and its casual hours.
 */
public class bosLicenseSt {
	public String licName;
	public int licHour;
}
