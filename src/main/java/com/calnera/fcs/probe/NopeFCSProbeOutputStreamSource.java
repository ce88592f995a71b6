/*
 * Supplies output streams that throw away every byte written, whatever format or position is asked
 * for.
 */
package com.calnera.fcs.probe;

import com.calnera.client.fcs.OutputStreamSource;

import java.io.IOException;
import java.io.OutputStream;

public class NopeFCSProbeOutputStreamSource implements OutputStreamSource {

	@Override
	public OutputStream getNextOutputStream(String fileFormat, boolean hasNext) throws IOException {
		
		return new OutputStream() {

			@Override
			public void write(int arg0) throws IOException { }
			
			// Overriding the bulk write stops the inherited version from looping over write(int)
			// for each byte.
			public void write(byte[] b, int off, int len) throws IOException { }
			
		};
	}

}
