package com.calnera.fcs.fcs;

import java.io.IOException;
import java.io.InputStream;

public class ServletFileInputStream extends InputStream 
{
	private FcsCheckinMultipartInputStream in;
	private FcsMultipartRequest multipartRequest;
	private boolean closed;
	private int nbsavedchar;

	public ServletFileInputStream(FcsCheckinMultipartInputStream in, FcsMultipartRequest multipartRequest) {
		this.in = in;
		this.multipartRequest = multipartRequest;
		this.closed = false;
		this.nbsavedchar = 0;
	}

	public int read(byte b[], int off, int len) throws IOException {
		// Check for closed stream
		if (this.closed)
			return -1;

		if (len <= 0)
			return 0;

		// first emit the line ending held back by the previous read
		int count = 0;
		if (nbsavedchar == 1) {
			len--;
			b[off++] = '\n';
			nbsavedchar = 0;
			count++;
		} else if (nbsavedchar == 2) {
			if (len <= 1) {
				len--;
				b[off++] = '\r';
				nbsavedchar = 1;
				return 1;
			} else {
				b[off++] = '\r';
				b[off++] = '\n';
				len -= 2;
				count += 2;
				nbsavedchar = 0;
			}
		}

		if (len == 0)
			return count;
		int n = in.readLine(b, off, len); // does actual read
		if (n < 1) // Got nothing on the readline
			throw new IOException("Corrupt form data: premature ending"); // No
																			// boundary
																			// yet

		// Check for a boundary start
		if (multipartRequest.isEndMarker(b, off, n)) {
			// End of stream
			this.closed = true;
			return -1;
		}

		// Hold back a trailing \r\n: it belongs to the data only if no boundary follows
		if (n >= 2 && b[off + n - 2] == '\r' && b[off + n - 1] == '\n') {
			n = count + n - 2;
			// save
			nbsavedchar = 2;
			if (n == 0) // because the current read was \r\n
				return read(b, off, len);
			return n;
		}
		return count + n;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int readretval = read(b);
		if (readretval == -1)
			return readretval;
		return b[0] & 0xff;
	}

}
