/*
 * Every overload throws UnsupportedOperationException in this stub, whereas the kernel's class
 * reads the array from the given serializer or writes the given values to it.
 */
package com.calnera.jdl;

import com.calnera.jni.MatrixSerializable;

/**
 * Stand-in for the database kernel's array wire encoding, which cannot be had here: a declaration
 * only.
 */
public class bosArrays {
	public static bosClientTaskSt[] bosClientTaskStArray(MatrixSerializable serializer) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static void bosClientTaskStArray(MatrixSerializable serializer, bosClientTaskSt[] values) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static bosClientTaskSt[] bosClientTaskStArray(MatrixXMLSerializable serializer, String tag, int depth) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static void bosClientTaskStArray(MatrixXMLSerializable serializer, String tag, int depth, bosClientTaskSt[] values) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static bosNameValueSt[] bosNameValueStArray(MatrixSerializable serializer) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static void bosNameValueStArray(MatrixSerializable serializer, bosNameValueSt[] values) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static bosNameValueSt[] bosNameValueStArray(MatrixXMLSerializable serializer, String tag, int depth) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static void bosNameValueStArray(MatrixXMLSerializable serializer, String tag, int depth, bosNameValueSt[] values) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static String[] bosStringArray(MatrixSerializable serializer) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static void bosStringArray(MatrixSerializable serializer, String[] values) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static String[] bosStringArray(MatrixXMLSerializable serializer, String tag, int depth) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}

	public static void bosStringArray(MatrixXMLSerializable serializer, String tag, int depth, String[] values) {
		throw new UnsupportedOperationException("kernel wire encoding");
	}
}
