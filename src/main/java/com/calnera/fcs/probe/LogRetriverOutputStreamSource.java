/*
 * Hands out output streams that write to one fixed file.
 */
package com.calnera.fcs.probe;

import com.calnera.client.fcs.OutputStreamSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class LogRetriverOutputStreamSource implements OutputStreamSource {
	File file;

	public LogRetriverOutputStreamSource(File file) {
		super();
		this.file = file;
	}

	@Override
	public OutputStream getNextOutputStream(String arg0, boolean arg1) throws IOException {
		// Each call opens a new stream that truncates the file, so later streams overwrite earlier
		// output; both arguments are ignored.
		return new FileOutputStream(file);
	}
	
}
