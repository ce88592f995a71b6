package com.calnera.jdl;

/**
 * Stand-in for the database kernel's XML wire encoder, which cannot be had here: only its
 * declaration, for the kernel's structures that name it.
 */
public interface MatrixXMLSerializable {
	public void decodeStart(String tag, int depth) throws Exception;

	public void decodeEnd(String tag, int depth) throws Exception;

	public String decodeString(String tag, int depth) throws Exception;

	public boolean decodeBoolean(String tag, int depth) throws Exception;

	public int decodeInteger(String tag, int depth) throws Exception;

	public void encodeStart(String tag, String attributes, int depth) throws Exception;

	public void encodeEnd(String tag, int depth) throws Exception;

	public void encodeString(String tag, int depth, String value) throws Exception;

	public void encodeBoolean(String tag, int depth, boolean value) throws Exception;

	public void encodeInteger(String tag, int depth, int value) throws Exception;
}
