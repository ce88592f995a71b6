package com.calnera.jdl;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be had
 * here: a declaration only, a name and its value.
 */
public class bosNameValueSt {
	public String name;
	public String value;

	public bosNameValueSt(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
