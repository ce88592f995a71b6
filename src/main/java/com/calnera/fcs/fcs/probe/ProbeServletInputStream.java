/*
 * Times each read with System.nanoTime and counts the bytes it returns, keeping both totals in the
 * stream; on close it adds them to the context's probe, so figures reach the probe only if the
 * stream is closed.
 */
package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.fcs.FcsContext;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Same accounting as ProbeInputStream, but the wait total starts at zero.
 */
public class ProbeServletInputStream extends FilterInputStream {
    private FcsContext c;
    /**
     * Nanoseconds, summed from nanoTime differences around each read.
     */
    private long readwait = 0;
    private long readsize = 0;

    public ProbeServletInputStream(InputStream in, FcsContext c) {
	super(in);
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

    public int read(byte[] b) throws IOException {
	// Delegates to the three-argument read, so each call is timed and counted once.
	return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
	int n = 0;
	long s = System.nanoTime();
	n = in.read(b, off, len);
	readwait += System.nanoTime() - s;
	// A -1 end-of-stream result adds no bytes.
	if (n != -1)
	    readsize += n;
	return n;
    }

    public void close() throws IOException {
	long s = System.nanoTime();
	in.close();
	long e = System.nanoTime();
	// The probe is fetched at close time; if it is not a FileProbe, the totals are dropped.
	Probe probe = c.getProbe();
	if (probe instanceof FileProbe) {
	    FileProbe p = (FileProbe) probe;
	    // Close time is included in the reported read time.
	    p.addReadTime(e - s + readwait);
	    p.addReadSize(readsize);
	}
    }
}
