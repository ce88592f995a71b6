package com.calnera.fcs.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple I/0 functions used by Transport layer
 *
 */
public class TransportUtil {
	/**
	 * Transport all the data from in to out
	 * @param in InputStream to Copy
	 * @param out OutPutStream to write data to
	 * @return long, number of bytes transported
	 * @throws IOException
	 */
	public static long transport(InputStream in, OutputStream out) 
		throws IOException {
		// Uses an 8192-byte buffer.
		return transport(in, out, 8192);
	}

	/**
	 * Transport all the data from in to out
	 * @param in InputStream to Copy
	 * @param out OutPutStream to write data to
	 * @return long, number of bytes transported
	 * @throws IOException
	 */
	public static long transport(InputStream in, OutputStream out, int bufferSize) 
		throws IOException {
		int len = 0;
		long total = 0;
		byte[] buf = new byte[bufferSize];
		IOException ioex = null;
		
		try {
			// Stops at the first read that returns 0 or -1.
			while ((len = in.read(buf, 0, bufferSize)) > 0) {
				out.write(buf, 0, len);
				total += len;
			}
		} catch (IOException ioe) {
			// The error is held so that in is still closed. A read or write error takes precedence
			// over a later close error.
			ioex = ioe;
		} finally {
			try {
				in.close();
			} catch (IOException ioe) {
				if (ioex == null)
					ioex = ioe;
				}
			}
		// out is never flushed or closed here, so the caller owns it.
		if (ioex != null)
			throw ioex;
		
		return total;
	}
	
}
