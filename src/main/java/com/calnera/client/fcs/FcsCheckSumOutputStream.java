package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the FCS checksum (MD5) of the bytes written. When an expected checksum is given, close
 * fails if the written bytes do not match it.
 */
public class FcsCheckSumOutputStream extends FilterOutputStream {
	private final MessageDigest digest = newDigest();
	private final String expected;

	public FcsCheckSumOutputStream(OutputStream out, String expected) {
		super(out);
		this.expected = expected;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		digest.update((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		digest.update(b, off, len);
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (expected != null && !expected.isEmpty() && !expected.equalsIgnoreCase(getDigestInHEX()))
			throw new FcsBadDBChecksumException("Bad checksum: expected " + expected + ", got " + getDigestInHEX());
	}

	/**
	 * The checksum of the bytes written so far, in lower-case hexadecimal.
	 */
	public String getDigestInHEX() {
		return toHex(digest);
	}

	static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(MessageDigest digest) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : ((MessageDigest) digest.clone()).digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
