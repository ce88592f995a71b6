package com.calnera.jni;

/**
 * Stand-in for the database kernel's binary wire encoder, which cannot be had here: only its
 * declaration, for the kernel's structures that name it.
 */
public interface MatrixSerializable {
	public String decodeString() throws Exception;

	public boolean decodeBoolean() throws Exception;

	public int decodeInteger() throws Exception;

	public void encodeString(String value) throws Exception;

	public void encodeBoolean(boolean value) throws Exception;

	public void encodeInteger(int value) throws Exception;
}
