/*
 * Wraps a ServletInputStream to total the milliseconds request reads block and the bytes they
 * deliver, counting read and readLine alike. On close it stores both totals in the context's probe
 * when that probe is a FileProbe. The delegate is held in its own field because ServletInputStream
 * is not a filter stream.
 */
package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.fcs.FcsContext;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * this class extends ServletInputStream to provide Network Monitoring 
 * it is conceived for FCS but could use FileProbe
 */


public class ProbeServletInputStream extends ServletInputStream {
	private FcsContext ctx;
	private long readwait=0;
	private long readsize=0;
	/**
	 * Every read, readLine and close is passed on to this stream.
	 */
	private ServletInputStream in;

	public ProbeServletInputStream(ServletInputStream in, FcsContext ctx) {
		super();
		this.in = in;
		this.ctx = ctx;
	}

	public int read() throws IOException {

	long st=System.currentTimeMillis();
		int i=in.read();
		readwait+=System.currentTimeMillis()-st;
		if (i != -1)
			readsize++; //-1 means end of stream

		return i;
	}

	public int read(byte[] buff) throws IOException {
				return read(buff,0,buff.length);
	}

	public int read(byte[] buff, int offset, int len) throws IOException {

	long st=System.currentTimeMillis();
		int i=in.read(buff,offset,len);
		readwait+=System.currentTimeMillis()-st;
		if (i != -1)
				readsize+=i; //-1 means end of stream

		return i;
	}

	public int readLine(byte[] b, int offset, int len) throws IOException{

		long st=System.currentTimeMillis();
			int i=in.readLine(b,offset,len);
			readwait+=System.currentTimeMillis()-st;
			// readLine returns the number of bytes placed in b, or -1 at end of stream, which adds
			// nothing.
			if (i != -1)
					readsize+=i; //-1 means end of stream

			return i;

	}


	public void close() throws IOException {
	
		long st=System.currentTimeMillis();
	
		in.close();
		
		Probe pb=ctx.getProbe();
		if (pb instanceof FileProbe) {
			FileProbe fp=(FileProbe)pb;
			// The time measured here covers both the close and the probe lookup, and is added to
			// the accumulated read wait.
			fp.setReadTime(System.currentTimeMillis()-st+readwait);
			fp.setReadSize(readsize);
		}
	}
	
	
	
	
	
}
