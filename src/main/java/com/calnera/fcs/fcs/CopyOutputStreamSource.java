/*
 * Hands out the one stream given at construction for every request, ignoring the name and protect
 * flag, so all outputs land in it.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.FcsException;

import java.io.IOException;
import java.io.OutputStream;

public final class CopyOutputStreamSource implements OutputStreamSource {
	private OutputStream _os = null;

	public CopyOutputStreamSource(OutputStream os) throws FcsException
	{
		_os = os;
	}

	public OutputStream getNextOutputStream(String name, boolean protect) throws IOException
	{
		return _os;
	}

}
