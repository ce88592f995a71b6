/*
 * Stores and fetches content through the location's external integration rather than local files:
 * writes go to the stream from getCheckinStream and reads come from getCheckoutStream. One checkin
 * stream is open at a time; getOutputStream creates it on demand, and closing it, directly or
 * through closeProtocol, calls checkinEnd and records the returned hash on the context's current
 * item. Store operations with no meaning here are inert: trees are null, remove does nothing,
 * sizes and dates are 0 and hard links are refused.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class ExternalProtocol extends Protocol {
	
	/**
	 * Open checkin wrapper, or null when none is open; it is cleared on close so the next
	 * getOutputStream opens a new integration stream.
	 */
	private ExternalProtocolCheckinHandler _checkinHandler;
	
	public class ExternalProtocolCheckinHandler extends FilterOutputStream
	{
		/**
		 * Makes close idempotent, so checkinEnd runs at most once per stream.
		 */
		boolean closed = false;
		
		public ExternalProtocolCheckinHandler(OutputStream out) {
			super(out);
		}
		
		@Override
		public void close() throws IOException {
			if (closed)
				return;
			try {
				String hash = _info.getExternalIntegration().checkinEnd();
				_ctx.getCurrentItem().setHashName(hash);
			} catch (FcsException e) {
				throw new IOException(e);
			} finally {
				// Runs even if checkinEnd fails, so the stream is released and a later checkin
				// starts fresh.
				closed = true;
				_checkinHandler = null;
				out.close();
			}
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Passes the block on in one call instead of FilterOutputStream's default, which
			// writes one byte at a time.
			out.write(b, off, len);
		}
	}

	public void transportDone() throws FcsException {
		_info.getExternalIntegration().transportDone();
	}
	public long getContentSize() {
		return _info.getExternalIntegration().getContentSize();
	}
	
	public ExternalProtocol(FcsContext ctx, Location info) {
		super(ctx, info);
	}

	@Override
	public IndexTreeItf getIndexTree() throws FcsException {
		return null;
	}
	public ItemTreeItf getItemTreeItf(File dir) throws FcsException {
		return null;
	}

	public ItemTreeItf getItemTreeItf(File parentDir, LinkedList<File> tempFiles)
			throws FcsException {
		return null;
	}

	/**
	 * Returns the same handler until it is closed, so all writes of one checkin reach a single
	 * integration stream.
	 */
	public OutputStream getOutputStream(StringBuilder itemInfo)	throws FcsException {
		try {
			if (_checkinHandler == null) {
				OutputStream os = _info.getExternalIntegration().getCheckinStream(_ctx, _info, null);
				_checkinHandler = new ExternalProtocolCheckinHandler(os);
			}
			return _checkinHandler;
		} catch (Exception e) {
			throw new FcsException(e);
		}
	}
	
	@Override
	public InputStream getInputStream(String hash) throws FcsException {
		try {
			return _info.getExternalIntegration().getCheckoutStream(_ctx, _info);
		} catch (Exception e) {
			throw new FcsException(e);
		}
	}

	public void remove(String hash, boolean simulate) throws FcsException {
	}

	protected boolean exists(String hash) throws FcsException {
		// always return true
		return true;
	}

	public long size(String hash) throws FcsException {
		return 0;
	}

	public void closeProtocol() throws FcsException {
		try {
			if (_checkinHandler != null) {
				_checkinHandler.close();
				_checkinHandler = null;
			}
		} catch (IOException e) {
			throw new FcsException(e);
		}

	}
	
	protected String createHardLink(String hash) throws FcsException {
		throw new IllegalArgumentException("ExternalProtocol can't hardlink");
	}

	protected boolean supportHardLink() {
		return false;
	}
	
	public long getLastModified(String hashName) throws FcsException {
		return 0;
	}
}
