package com.calnera.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gives the stream that receives the next checked out file.
 */
public interface OutputStreamSource {

	/**
	 * @param fileName the name of the file about to be written
	 * @param hasNext true when more files follow this one
	 */
	public OutputStream getNextOutputStream(String fileName, boolean hasNext) throws IOException;
}
