/*
 * Defines a per-chunk progress callback, update, plus static helpers that copy an input stream to
 * an output stream in fixed-size chunks. The helpers return the total number of bytes copied,
 * close the input and leave the output open for the caller.
 */
package com.calnera.fcs.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FcsTransportUtil {
	
	public static final int STANDARD_BUFFSIZE = 8192;
	
	public void update(int nbBytes) throws FcsException;
	
	public static long transport(InputStream is, OutputStream os) throws Exception {
		return transport(is, os, STANDARD_BUFFSIZE);
	}
	
	public static long transport(InputStream is, OutputStream os, FcsTransportUtil transportUtil) throws Exception {
		return transport(is, os, STANDARD_BUFFSIZE, transportUtil);
	}

	
	public static long transport(InputStream is, OutputStream os, int buffSize, FcsTransportUtil transportUtil) throws Exception {
		
		byte[] bytes = new byte[buffSize]; 
		int i; 
		  
		IOException exception = null; 
		long totalCount = 0; 
		try { 
		    // The loop stops once read returns 0 or -1. An FcsException from update is an
		    // IOException, so it also ends the copy and is rethrown after the input is closed.
		    while ((i = is.read(bytes, 0, buffSize)) > 0) { 
		    	if(transportUtil != null)
		    	{
		    		transportUtil.update(i);
		    	}		    	
		        os.write(bytes, 0, i); 
		        totalCount += i; 
		    } 
		} 
		catch(IOException ioe) { 
		    exception = ioe; 
		} finally { 
		    // The input is closed on every path; a failure while closing is reported only when the
		    // copy itself succeeded.
		    try { 
		        is.close();     
		    } 
		    catch(IOException ioe) { 
		        if (exception == null) { 
		            exception = ioe; 
		        } 
		    } 
		} 
		if (exception != null) { 
		    throw exception; 
		} 
		return totalCount;
	}	
	
	public static long transport(InputStream is, OutputStream os, int buffSize) throws Exception {
		return transport(is, os, buffSize, null);
	}
}
