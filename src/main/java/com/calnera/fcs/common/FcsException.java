/*
 * Checked IOException used across the file service, carrying an HTTP code, default 500, and a
 * status code, default -1. Most constructors log the new exception when created. When wrapping
 * another FcsException they copy its codes and skip logging, since the inner one was logged
 * already. A wrapped exception whose class name contains ClientAbortException is logged at level 3
 * as text.
 */
package com.calnera.fcs.common;

import java.io.IOException;

/**
 * An {@link IOException}
 * for all FCS related problems
 */
public class FcsException
    extends IOException
{
	private int httpCode=500;
	private int statusCode=-1;
	
	public FcsException(String msg)
	{
		super(msg);
		Logger.log(this);
	}
	
	public FcsException(String msg, int _httpCode)
	{
		super(msg);
		// Outside debug mode, a 400 error is logged at finer level 4 instead of as a full
		// exception.
		if(_httpCode == 400 && !Logger.isDebug()) { // Errors 400 are generally quite common: logged at a finer level for those ...
			Logger.log(this.toString(), 4);	
		} else {
			Logger.log(this);
		}
		httpCode = _httpCode;
	}
	
	public FcsException(String msg, int _httpCode, int _statusCode)
	{
		this(msg, _httpCode);
		statusCode = _statusCode;
	}
	
	public FcsException(Throwable e)
	{
		super(e);
		// Copying both codes from an inner FcsException keeps the original HTTP response when the
		// error is rethrown higher up.
		if(e instanceof FcsException) {
			httpCode = ((FcsException)e).httpCode;
			statusCode = ((FcsException)e).statusCode;
		} else {
			if(e.getClass().getSimpleName().contains("ClientAbortException")) {
				Logger.log(e.toString(), 3);				
			} else {			
				Logger.log(this);
			}
		}
	}
	
	public FcsException(String msg, Exception e, int _httpCode)
	{
		super(msg, e);
		// Only the status code is taken from an inner FcsException; the HTTP code always comes
		// from the argument.
		if(e instanceof FcsException) {
			statusCode = ((FcsException)e).statusCode;
		} else {
			if(e.getClass().getSimpleName().contains("ClientAbortException")) {
				Logger.log(e.toString(), 3);				
			} else {			
				Logger.log(this);
			}
		}
		httpCode = _httpCode;
	}

	
	public FcsException(String msg, Throwable cause)
	{
		super(msg, cause);
		if(cause instanceof FcsException) {
			httpCode = ((FcsException)cause).httpCode;
			statusCode = ((FcsException)cause).statusCode;
		} else {
			if(cause.getClass().getSimpleName().contains("ClientAbortException")) {
				Logger.log(cause.toString(), 3);				
			} else {			
				Logger.log(this);
			}
		}
	}
	
	public int getHttpCode() {
		return httpCode;
	}
	
	public String toString() {
		String msg = super.getMessage();
		// The prefix is added only when the message does not already mention FCS in any of the
		// three spellings. Example: "Timeout" becomes "FcsException Timeout".
		if(msg.indexOf("FCS") < 0 && msg.indexOf("Fcs") < 0 && msg.indexOf("fcs") < 0)
			msg = "FcsException " + msg;
		return msg;
	}	
	
	public int getStatusCode() {
		return statusCode;
	}
	
	
}
