package com.calnera.jdl;

import com.calnera.jni.MatrixSerializable;

/**
 * Stand-in for a database kernel structure that the kernel's declarations name, which cannot be
 * had here: a declaration only, whose wire encoding is not held.
 */
public class bosSelectObjectsSt {
	public String[] strings;
	public String[][] list;

	public bosSelectObjectsSt(MatrixSerializable serializer) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public bosSelectObjectsSt(MatrixXMLSerializable serializer, String tag, int level) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public void encode(MatrixSerializable serializer) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public void encode(MatrixXMLSerializable serializer, String tag, int level) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}
}
