package com.calnera.fcs.probe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Input stream, which generates output content.
 *  Just to provide realistic simulation of "real" file upload */
public class VirtualFCSProbeInputStream extends InputStream 
{
	boolean _start = false;
	/** Total amount of generated content */
	private final long _bytesToDeliver;
	/** Counter of delivered content */
	private long _deliveredBytes = 0;
	/** Buffer used to copy content into transportation layer buffer. It holds content for 1 chunk */
	private byte[] fillBuffer;
	
	public VirtualFCSProbeInputStream(long bytesToDeliver) {
		super();
		_bytesToDeliver = bytesToDeliver;
	}

	@Override
  	public int read() throws IOException 
	{
		byte[] buffer = new byte[1];
		if ( -1 == this.read(buffer, 0, 1) )
		{
			return -1;
		}
		else
		{
			return buffer[0];
		}
	}

	@Override
	public int read(byte[] fillBufferArg, int off, int len) throws IOException 
	{
		if (len==0)
		{
			return 0;
		}
		long bytesLeftToDeliver = _bytesToDeliver-_deliveredBytes;
		if (bytesLeftToDeliver<=0)
		{
			return -1;
		}

		int bytesToSend = len;
		if (bytesToSend>bytesLeftToDeliver)
		{
			bytesToSend = (int)bytesLeftToDeliver;
		}
		
		if (fillBuffer==null || fillBuffer.length!=bytesToSend)
		{
			fillBuffer = new byte[bytesToSend];
			fillBuffer[0] = 's';
			fillBuffer[fillBuffer.length-1] = 'e';
			if (fillBuffer.length > 1)
			{
				Arrays.fill(fillBuffer, 1, fillBuffer.length-1, (byte)'a');
			}
		}
		System.arraycopy(fillBuffer, 0, fillBufferArg, off, bytesToSend);
		_deliveredBytes+=fillBuffer.length;
		return bytesToSend;
}
	
}
