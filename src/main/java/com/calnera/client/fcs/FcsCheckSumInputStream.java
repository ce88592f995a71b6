package com.calnera.client.fcs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Computes the FCS checksum of the bytes read. The expected checksum is compared by the reader,
 * which decides whether a mismatch only warns.
 */
public class FcsCheckSumInputStream extends FilterInputStream {
	private final MessageDigest digest = FcsCheckSumOutputStream.newDigest();

	public FcsCheckSumInputStream(InputStream in) {
		this(in, null);
	}

	public FcsCheckSumInputStream(InputStream in, String expected) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b != -1)
			digest.update((byte) b);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0)
			digest.update(b, off, n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		byte[] buf = new byte[8192];
		long skipped = 0;
		int r;
		while (skipped < n && (r = read(buf, 0, (int) Math.min(buf.length, n - skipped))) > 0)
			skipped += r;
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * The checksum of the bytes read so far, in lower-case hexadecimal.
	 */
	public String getDigestInHEX() {
		return FcsCheckSumOutputStream.toHex(digest);
	}
}
