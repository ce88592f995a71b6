/*
 * Declares the remote operations of a store: the stack-trace and XML-trace accessors shared with
 * bosErrorObject, plus calls that open a named file, list entries, look up locations, prepare a
 * checkin and synchronize business-object states. Every method declares RemoteException from
 * java.rmi as well as Exception, so callers must handle transport failures as well as store
 * errors. Apart from the trace and XML accessors, each call takes the caller's MatrixSession.
 */
package com.calnera.jdl;

import java.rmi.RemoteException;

/**
  * Remote store interface; extends bosErrorObject for the stack trace methods.
  */
public interface bosStore extends bosErrorObject
{
   /**
	 * The bosErrorObject standard public method
	 */

	public void setStackTrace(String object_id) throws Exception,RemoteException;
	/**
	 * Same setter as above, with the session passed as well.
	 */
	public void setStackTrace(MatrixSession session, String object_id) throws Exception,RemoteException;

	public String getStackTrace() throws Exception,RemoteException;

	public boolean getOriginTrace() throws Exception,RemoteException;
   public String getXMLStackTrace() throws Exception,RemoteException;
   public void setXMLStackTrace(String st_ws) throws Exception,RemoteException;
   public boolean getXML() throws Exception,RemoteException;
   public void setXML(boolean b_ws) throws Exception,RemoteException;

	public bosStoreAttrbSt open(MatrixSession session, String fileName) throws Exception,RemoteException;
	public String[] list(MatrixSession session, boolean recursive) throws Exception,RemoteException;
	public bosLocationSt getStore(MatrixSession  session,  String from) throws Exception,RemoteException;
	public String preCheckin(MatrixSession session, 
					String clientIp, 
					 String fromDir) throws Exception,RemoteException;
	public bosLocationSt getFcsInfo(MatrixSession session, 
					String to, 
					 String clientip) throws Exception,RemoteException;
	/**
	 * Takes the caller's current proxy states and returns an array of the same element type.
	 */
	public bosBusinessObjectProxySt[] sync(MatrixSession session, 
						String from,
						String businessObj,
						String snapinId,
						bosBusinessObjectProxySt[] boStates ) throws Exception,RemoteException;
}
