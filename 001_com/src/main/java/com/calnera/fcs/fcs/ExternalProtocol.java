/*
 * Protocol that routes transfers through the location's external integration rather than a file
 * system, so file-system operations either do nothing or return fixed answers. getOutputStream
 * lazily opens the integration's check-in stream inside a handler; closing that handler ends the
 * upload and stores the returned hash name on the current item. getInputStream starts a checkout
 * through the integration, and closeProtocol closes any handler still open.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExternalProtocol extends Protocol
{
	/**
	 * Name recorded by create, open or createNew and passed to getCheckinStream.
	 */
	private String _fName;
	/**
	 * Cached so repeated getOutputStream calls return the same stream; cleared when the handler
	 * closes.
	 */
	private ExternalProtocolCheckinHandler _checkinHandler;

	/**
	 * An intermediate class that gets the hashName after the connection is closed and updates the hashName in the context 
	 *
	 */
	public class ExternalProtocolCheckinHandler extends FilterOutputStream {
		/**
		 * Guards close so checkinEnd runs at most once per handler.
		 */
		boolean closed = false;
	
		public ExternalProtocolCheckinHandler(OutputStream out) {
			super(out);
		}
		

		/**
		 * Even if checkinEnd fails, the handler is marked closed, the cached reference is cleared
		 * and the wrapped stream is closed; the failure is rethrown as IOException.
		 */
		@Override
		public void close() throws IOException {
			if (closed)
				return;

			try {
				String hashName = _info.getExternalIntegration().checkinEnd();
				_ctx.getCurrentItem().setHashName(hashName);
			} catch (com.calnera.fcs.common.FcsException e) {
				throw new IOException(e);
			} finally {
				closed = true;
				_checkinHandler = null;
				super.close();
			}
		}

		//FilterOutputStream's write(byte[], int, int) method is implemented in a
		//byte-by-byte fashion, leading to terrible performance.
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

	}

	public ExternalProtocol(FcsContext context, Location location)
	{
		super(context, location);
	}

	/**
	 * Size is always reported as 0.
	 */
	@Override
	public long size(String fPath) throws FcsException
	{
		return 0;
	}

	@Override
	public String create(String fName) throws FcsException
	{
		_fName = fName;
		return "";
	}
	public void transportDone() throws FcsException
	{
		_info.getExternalIntegration().transportDone();
	}
	/**
	 * returns the size read by the external integration
	 */
	public long getContentSize()
	{
		return _info.getExternalIntegration().getContentSize();
	}
	
	@Override
	public OutputStream getOutputStream() throws FcsException
	{
		try
		{
			if( _checkinHandler == null )
			{
				OutputStream out = _info.getExternalIntegration().getCheckinStream(_ctx, _info, _fName);
				_checkinHandler = new ExternalProtocolCheckinHandler(out); 
			}
			return _checkinHandler;
		}
		catch (Exception e)
		{
			throw new FcsException(e);
		}
	}

	@Override
	public InputStream getInputStream() throws FcsException
	{
		try 
		{
			// Each call starts a new checkout request.
			return _info.getExternalIntegration().getCheckoutStream(_ctx, _info);
		}
		catch (Exception e)
		{
			throw new FcsException(e);
		}
	}

	@Override
	public void remove(String fPath) throws FcsException
	{
	}

	@Override
	public void open(String fPath) throws FcsException
	{
		_fName = fPath;
	}

	@Override
	protected void createNew(String fPath) throws FcsException
	{
		_fName = fPath;
	}

	/**
	 * Every path counts as existing.
	 */
	@Override
	protected boolean exists(String fPath) throws FcsException
	{
		return true;
	}

	@Override
	protected boolean checkAndCreateDir(String string) throws FcsException
	{
		return false;
	}

	/**
	 * Closing the handler here ends a pending upload; IOExceptions go to handleException.
	 */
	@Override
	public void closeProtocol() throws FcsException {
		try
		{
			if( _checkinHandler != null )
			{
				_checkinHandler.close();
				_checkinHandler = null;
			}
		} catch (IOException e)
		{
			FcsServlet.handleException(e);
		}
	}

	@Override
	protected String createHardLink(String externalFile, String fileName) throws FcsException
	{
		throw new IllegalArgumentException("ExternalProtocol can't hardlink");
	}

	@Override
	protected boolean supportHardLink()
	{
		return false;
	}
}
