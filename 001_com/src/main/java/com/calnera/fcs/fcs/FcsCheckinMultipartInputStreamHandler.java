/*
 * Reads the servlet request body of a multipart check-in. Line reads stop once totalExpected bytes
 * have been counted, while the byte-level read methods pass straight to the buffered stream and do
 * not add to totalRead, so only line reads move toward the limit.
 */
package com.calnera.fcs.fcs;

import com.calnera.servlet.BufferedServletInputStream;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

class FcsCheckinMultipartInputStreamHandler extends InputStream {
	/**
	 * A null charset falls back to the platform file.encoding.
	 */
	public FcsCheckinMultipartInputStreamHandler(ServletInputStream in, String boundary, long length,String charset) throws IOException {
		this.in = new BufferedServletInputStream(in);
		this.boundary = boundary;
		this.totalExpected = length;
		userCharset = charset;
		if (userCharset == null)
			userCharset = System.getProperty("file.encoding");
	}

	// reads one line and strips its two-byte line terminator
	public String readLine() throws IOException {
		// Reads chunks the size of buf and keeps going while a chunk fills the buffer, e.g. 8192
		// bytes; returns null when no bytes were read.
		StringBuffer sbuf = new StringBuffer();
		int result;
		do {
			result = readLine(buf, 0, buf.length);
			if (result != -1) {
				sbuf.append(new String(buf, 0, result, userCharset));
			}
		} while (result == buf.length);

		if (sbuf.length() == 0) {
			return null;
		}

		sbuf.setLength(sbuf.length() - 2);

		return sbuf.toString();
	}

	//-------- internal members & methods ---------

	protected String userCharset;

	protected ServletInputStream in;

	protected String boundary;

	protected long totalExpected;

	protected long totalRead  = 0;

	protected byte[] buf = new byte[8*1024];

	/**
	 * A totalExpected of zero or less means no limit; otherwise -1 is returned once totalRead
	 * reaches it.
	 */
	public int readLine(byte b[], int off, int len) throws IOException {
		if (totalExpected > 0) {
			if (totalRead >= totalExpected) {
				return -1;
			}
		}

		int result = in.readLine(b, off, len);
		if (result > 0) {
			totalRead += result;
		}
		return result;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}
	
	@Override
	public int read(byte b[]) throws IOException {
	    return in.read(b);
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		return in.read(b, off, len);
	}


}
