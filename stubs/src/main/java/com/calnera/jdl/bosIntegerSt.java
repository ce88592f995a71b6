package com.calnera.jdl;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be had
 * here: a declaration only, one number.
 */
public class bosIntegerSt {
	public int value;

	public bosIntegerSt() {
	}

	public bosIntegerSt(int value) {
		this.value = value;
	}
}
