/*
 * Forwards storage operations to an implementation class loaded by name at run time, so this
 * package holds no compile-time reference to it; the class is needed only when an S3 location is
 * built. The delegate gets the same context and location. filesizeStoredInDB answers true locally.
 * Methods not overridden here, such as atime and createRef, keep the base-class behaviour instead
 * of reaching the delegate.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class S3Protocol extends Protocol {

	// real implementation of S3Protocol, all calls are delegated to it
	Protocol _S3ProtocolImpl = null;
	
	public S3Protocol(FcsContext ctx, Location info) throws Exception {
		super(ctx, info);
		// dynamic loading of the class
		Class class1 = Class.forName("com.calnera.fcs.s3.FcsS3ProtocolImpl");

		_S3ProtocolImpl = (Protocol) class1.asSubclass(Protocol.class).getConstructor(FcsContext.class, Location.class)
				.newInstance(ctx, info);
	}

	@Override
	public void closeProtocol() throws FcsException {
		_S3ProtocolImpl.closeProtocol();
	}

	@Override
	public long size(String key) throws FcsException {
		return _S3ProtocolImpl.size(key);
	}

	@Override
	public OutputStream getOutputStream(StringBuilder hashName) throws FcsException {
		return _S3ProtocolImpl.getOutputStream(hashName);
	}

	@Override
	public OutputStream getFixedOutputStream(String hashName) throws FcsException {
		return _S3ProtocolImpl.getFixedOutputStream(hashName);
	}

	@Override
	public InputStream getInputStream(String filename) throws FcsException {
		return _S3ProtocolImpl.getInputStream(filename);
	}

	@Override
	public void remove(String filename, boolean mustExist, boolean _rootPath, String extUserPwd) throws FcsException {
		_S3ProtocolImpl.remove(filename, mustExist, _rootPath, extUserPwd);
	}

	@Override
	public void remove(String filename, boolean mustExist) throws FcsException {
		_S3ProtocolImpl.remove(filename, mustExist);
	}

	@Override
	protected boolean exists(String hashName) throws FcsException {
		return _S3ProtocolImpl.exists(hashName);
	}

	@Override
	protected boolean supportHardLink() {
		return _S3ProtocolImpl.supportHardLink();
	}

	@Override
	protected String createHardLink(String target) throws FcsException {
		return _S3ProtocolImpl.createHardLink(target);
	}

	@Override
	public String generateStaticURL(String hashName, long duration, String logicalFileName) throws FcsException {
		return _S3ProtocolImpl.generateStaticURL(hashName, duration, logicalFileName);
	}

	@Override
	 public ItemTreeItf getItemTreeItf(File f) throws FcsException
	{ 
		return _S3ProtocolImpl.getItemTreeItf(f);
	}
	@Override
	public ItemTreeItf getItemTreeItf(File f, LinkedList<File> idList) throws FcsException {
		return _S3ProtocolImpl.getItemTreeItf(f, idList);
	}


	@Override
	public long getLastModified(String hashName) throws FcsException {
		return _S3ProtocolImpl.getLastModified(hashName);
	}
	
	@Override
    public boolean filesizeStoredInDB(){
		// Answered here without consulting the delegate.
		return true; 
   }
	@Override
	public InputStream getInputStream(String hashName, long compressedStatusFlag) throws FcsException {
		return _S3ProtocolImpl.getInputStream(hashName, compressedStatusFlag);
	} 
	
	@Override
	public IndexTreeItf getIndexTree() throws FcsException
	{    
		return _S3ProtocolImpl.getIndexTree();
	} 

}
