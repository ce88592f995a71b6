/*
 * Gives a line-oriented view of a multipart checkin body. Reads go through a
 * BufferedServletInputStream, and readLine() turns raw lines into text using the charset name
 * given at construction, or the JVM file.encoding property when that name is null.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.copy.BufferedServletInputStream;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

public class FcsCheckinMultipartInputStream extends ServletInputStream {
    protected ServletInputStream in;
    protected byte[] buf = new byte[8192];
    protected String userCharset;

    public FcsCheckinMultipartInputStream(InputStream in, String contentType)
        throws IOException {
        this.in = new BufferedServletInputStream(in);
		userCharset = contentType;
		if (userCharset == null)
			userCharset = System.getProperty("file.encoding");
    }

    /**
     * Collects chunks of at most buf.length bytes until one comes back shorter, then drops the
     * final two characters, the CR LF that the byte-level readLine keeps. For example, the bytes a
     * b c CR LF give result 5 and the string abc. End of stream (-1) with nothing read leaves
     * fewer than two characters and raises a 400 FcsException.
     */
    public String readLine() throws IOException {
        StringBuffer sbuf = new StringBuffer();
        int result;
        do {
            result = readLine(buf, 0, buf.length); 
            if (result != -1) {
                sbuf.append(new String(buf, 0, result, userCharset));
            }
        } while (result == buf.length);
        if (sbuf.length() < 2) {	        
	        throw new FcsException("Corrupt form data: premature ending", HttpServletResponse.SC_BAD_REQUEST);
        }
        else {
            sbuf.setLength(sbuf.length() - 2);
            return sbuf.toString();
        }
    }

    public int readLine(byte[] b, int off, int len) throws IOException {
        return in.readLine(b, off, len);
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(final byte[] b) throws IOException {
        return in.read(b);
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
        return in.read(b, off, len);
    }

	@Override
	public boolean isFinished() {
		return in.isFinished();
	}

	@Override
	public boolean isReady() {
		return in.isReady();
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		in.setReadListener(readListener);
	}
}
