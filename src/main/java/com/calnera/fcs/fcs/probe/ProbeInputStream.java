/*
 * Wraps an input stream to time and count its reads. On close it adds the totals, including close
 * time, to the context's probe when that probe is a FileProbe.
 */
package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.fcs.FcsContext;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProbeInputStream extends FilterInputStream {
    private FcsContext c;
    private long readwait = 0;
    private long readsize = 0;

    /**
     * startRead seeds the wait total with time already spent before wrapping, added to the
     * nanosecond deltas measured here.
     */
    public ProbeInputStream(InputStream in, long startRead, FcsContext c) {
	super(in);
	this.readwait = startRead;
	this.c = c;
    }

    public int read() throws IOException {
	long s = System.nanoTime();
	int n = in.read();
	readwait += System.nanoTime() - s;
	if (n != -1)
	    readsize += 1;
	return n;
    }

    /**
     * Delegates to the three-argument read so each chunk is timed once.
     */
    public int read(byte[] b) throws IOException {
	return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
	int n = 0;
	long s = System.nanoTime();
	n = in.read(b, off, len);
	readwait += System.nanoTime() - s;
	// End of stream (-1) adds wait time but no bytes.
	if (n != -1)
	    readsize += n;
	return n;
    }

    public void close() throws IOException {
	long s = System.nanoTime();
	in.close();
	long e = System.nanoTime();
	Probe probe = c.getProbe();
	if (probe instanceof FileProbe) {
	    FileProbe p = (FileProbe) probe;
	    p.addReadTime(e - s + readwait);
	    p.addReadSize(readsize);
	}
    }
}
