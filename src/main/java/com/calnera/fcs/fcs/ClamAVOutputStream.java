/*
 * Passes every written byte through to a wrapped stream while sending the same bytes to a clamd
 * scanner over TCP with the INSTREAM command. Each write sends a length-prefixed chunk. When a
 * write would exceed the size limit, or on close, a zero-length chunk ends the stream and the
 * reply is read; a reply containing FOUND throws FcsException. Time spent on scanner I/O adds up
 * in cost and is reported to the context's probe in milliseconds.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.probe.ProbeCentral;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClamAVOutputStream extends OutputStream
{
	private FcsContext ctx;
	private Socket socket;
	private DataOutputStream clamAVout;
	private OutputStream out;
	private long size;
	private long maxSize;
	private boolean closed;
	/**
	 * Nanoseconds spent on connecting to the scanner, writing to it and reading its reply.
	 */
	private long cost = 0;

	public ClamAVOutputStream(OutputStream out, FcsContext ctx) throws IOException
	{
		long t0 = System.nanoTime();
		int port = FcsResources.get("ematrix.fcs.clamav_port", 3310);
		String ip = FcsResources.get("ematrix.fcs.clamav_ip", "127.0.0.1");
		maxSize = FcsResources.get("ematrix.fcs.clamav_maxsize", 20971520);

		socket = new Socket(ip, port);
		// Read timeout while waiting for the scanner's reply
		socket.setSoTimeout(600000);
		clamAVout = new DataOutputStream(socket.getOutputStream());
		clamAVout.writeBytes("zINSTREAM\0");
		cost += System.nanoTime() - t0;
		this.out = out;
		this.ctx = ctx;
	}

	public void write(int b) throws IOException
	{
		byte[] buf = new byte[1];
		buf[0] = (byte) b;
		write(buf, 0, buf.length);
	}

	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		// The wrapped stream gets the data first, so it receives every byte even after scanning
		// has stopped.
		out.write(b, off, len);
		if (closed)
			return;
		// Bytes past the limit are not scanned; the verdict is taken on what has been sent so far.
		if (size + len > maxSize) {
			socketclose();
			return;
		}

		long t0 = System.nanoTime();

		// writeInt sends the length as four big-endian bytes ahead of the chunk, the framing that
		// INSTREAM expects.
		clamAVout.writeInt(len);
		clamAVout.write(b, off, len);

		cost += System.nanoTime() - t0;

		size += len;
	}

	private void socketclose() throws IOException
	{
		long t0 = System.nanoTime();

		// Send empty chunk which is interpreted as last chunk
		clamAVout.writeInt(0);

		InputStream in = socket.getInputStream();
		String response;
		try {
			byte[] buf = new byte[8192];
			// A single read is taken as the whole reply; end of stream before any byte arrives is
			// an error.
			int bytes = in.read(buf);
			if (bytes < 0)
				throw new IOException("No reply from anti-virus scanner");
			response = new String(buf, 0, bytes);
		} finally {
			closed = true;
			in.close();
			clamAVout.close();
			socket.close();
		}
		cost += System.nanoTime() - t0;
		ctx.getProbe().setAVWait(cost / 1000000);
		if (response.indexOf("FOUND") >= 0) {
			Logger.log("AV", ctx, "AV response: " + response, 2);
			ProbeCentral.writeAntivirusResult(ctx, response);
			throw new FcsException("Anti-Virus rejected the file", 502, -3);
		} else {
			Logger.log("AV", ctx, "AV response: " + response);
		}
	}

	public void close() throws IOException
	{
		out.close();
		// A scan already ended by the size limit is not repeated.
		if (closed)
			return;

		socketclose();
	}
}
