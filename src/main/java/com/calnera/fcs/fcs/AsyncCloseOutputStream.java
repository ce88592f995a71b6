package com.calnera.fcs.fcs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through and runs the closing of the wrapped stream on the executor. The item
 * waits for that close in endCheckin.
 */
public class AsyncCloseOutputStream extends FilterOutputStream {
	private final Item item;
	private final FcsContext context;
	private boolean closed = false;

	public AsyncCloseOutputStream(Item item, OutputStream out, FcsContext context) {
		super(out);
		this.item = item;
		this.context = context;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		flush();
		item.setCheckinEnd(FcsExecutorService.submit(context, () -> {
			out.close();
			return Boolean.TRUE;
		}));
	}
}
