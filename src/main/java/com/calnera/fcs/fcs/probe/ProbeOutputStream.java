/*
 * Wraps an output stream to time and count its writes. The totals reach the context's probe, if it
 * is a FileProbe, through finish, which close calls after closing the wrapped stream.
 */
package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.fcs.FcsContext;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProbeOutputStream extends FilterOutputStream {
    private FcsContext c;
    private long writewait = 0;
    private long writesize = 0;

    /**
     * startRead seeds the write wait total; the two-argument constructor starts it at zero.
     */
    public ProbeOutputStream(OutputStream out, long startRead, FcsContext c) {
	this(out, c);
	writewait = startRead;
    }

    public ProbeOutputStream(OutputStream out, FcsContext c) {
	super(out);
	this.c = c;
    }

    public void write(int b) throws IOException {
	long s = System.nanoTime();
	out.write(b);
	writewait += System.nanoTime() - s;
	writesize += 1;
    }

    public void write(byte[] b) throws IOException {
	write(b, 0, b.length);
    }

    /**
     * Writes the chunk to the wrapped stream directly instead of FilterOutputStream's byte-by-byte
     * default, so each chunk is timed once. len is counted once the call returns.
     */
    public void write(byte[] b, int off, int len) throws IOException {
	long s = System.nanoTime();
	out.write(b, off, len);
	writewait += System.nanoTime() - s;
	writesize += len;
    }

    public void close() throws IOException {
	long s = System.nanoTime();
	out.close();
	writewait += System.nanoTime() - s;
	finish();
    }

    /**
     * Public so callers can report without closing; each call adds the current totals again.
     */
    public void finish() {
	Probe probe = c.getProbe();
	if (probe instanceof FileProbe) {
	    FileProbe p = (FileProbe) probe;
	    p.addWriteTime(writewait);
	    p.addWriteSize(writesize);
	}
    }
}
