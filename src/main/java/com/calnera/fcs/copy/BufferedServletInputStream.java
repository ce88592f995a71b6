package com.calnera.fcs.copy;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream class similar to a BufferedInputStream designed to guarantee that
 * a full request line or header string can be read.
 */
public class BufferedServletInputStream extends ServletInputStream {
	// buffered bytes
	private byte[] buf = new byte[128 * 1024];
	
	// pointer to current position in the buffer
	private int pos;
	
	// number of bytes read into the buffer
	private int count;
	
	// input stream from which bytes for buffer are read.
	private InputStream in;
	
	/**
	 * Construct a BufferedServletInputStream with the underlying input stream from which to read bytes.
	 */
	public BufferedServletInputStream(InputStream in) {
		this.in = in;
	}
	
	/*
	 * Refills the buffer.
	 */
	private void fill() throws IOException {
		int read = in.read(buf, 0, buf.length);
		if (read > 0) {
			pos = 0;
			count = read;
		}
	}
	
	/**
	 * Reads up to and including a newline character out of the buffer
	 * and underlying stream into the array specified from the current 
	 * position in the array.
	 */
	public int readLine(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		
		// determine the number of bytes we can read from our buffer	
		int avail = count - pos;
		if (avail <= 0) {
			// we've exhausted our buffer refill
			fill();
			avail = count - pos;
			// if there are still no bytes then return EOF
			if (avail <= 0) {
				return -1;
			}
		}

		// read bytes from our buffer up to a newline
		int cnt = (avail < len) ? avail : len;
		int eolpos = findeol(buf, pos, cnt);
		if (eolpos != -1) {
			// found a newline: take the bytes up to and including it
			cnt = (eolpos < cnt) ? eolpos : cnt;
		}
		// copy bytes from the buffer to the array
		System.arraycopy(buf, pos, b, off, cnt);
		pos += cnt;
				
		// update our position in the array
		off += cnt;
		int total = cnt;
		
		// keep reading bytes into the array until :
		// we've filled the array 
		// or the EOF has been reached
		// or we've found a newline
		while (total < len && eolpos == -1) {
			// refill the buffer
			fill();
			avail = count - pos;
			
			if (avail <= 0) {
				// buffer is empty EOF reached return bytes we've read
				return total;
			}
			
			// determine the number of bytes to copy from the
			// buffer to the array
			cnt = ((len - total) < avail) ? (len - total) : avail;
			
			// attempt to find the bytes newline in our buffer
			eolpos = findeol(buf, pos, cnt);
			
			if (eolpos != -1) {
				// found a newline: take the bytes up to and including it
				cnt = (eolpos < cnt) ? eolpos : cnt;
			}
			
			System.arraycopy(buf, pos, b, off, cnt);
			pos += cnt;
			off += cnt;
			total += cnt;			
		}
		
		return total;
	}

	/*
	 * returns the number of bytes up to and including the newline
	 * or -1 if newline not found
	 */
	private static int findeol(byte[] b, int pos, int len) {
		int end = pos + len;
		for (int i = pos; i < end;) {
			if (b[i++] == '\n') {
				return i - pos;
			}
		}
		return -1;
	}
	
	public int read() throws IOException {
		if (count <= pos) {
			// we've exhausted our buffer refill
			fill();
			// if there are still no bytes then return EOF
			if (count <= pos) {
				return -1;
			}
		}
		// get the next byte from the buffer
		return buf[pos++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int avail = count - pos;
			if (avail <= 0) {
				// we've exhausted our buffer refill
				fill();
				avail = count - pos;
				if (avail <= 0) {
					// buffer is empty EOF reached return bytes we've read
					// or -1 if no bytes have been read.
					return (total > 0) ? total : -1;
				}
			}
			
			// determine the number of bytes to copy from the
			// buffer to the array
			int cnt = ((len - total) < avail) ? (len - total) : avail;
			
			System.arraycopy(buf, pos, b, off + total, cnt);
			pos += cnt;
			total += cnt;			
		}
		
		return total;
	}

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(ReadListener readlistener) {

    }
}
