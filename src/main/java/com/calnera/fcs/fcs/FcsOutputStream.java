/*
 * Wraps a stream and keeps a running count of the bytes written through either write method, which
 * getNumBytes reads.
 */
package com.calnera.fcs.fcs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it.
 */
public class FcsOutputStream extends FilterOutputStream {
	private long numBytes = 0;

	public FcsOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		numBytes++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// It counts len and not the array length, so write(b, 2, 5) adds 5.
		numBytes += len;
	}

	public long getNumBytes() {
		return numBytes;
	}
}
