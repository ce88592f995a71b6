/*
 * Answer to a filePing: the hash name, whether the file exists and its size. compute writes them
 * under "hashName", "filePingValue" and "size", and load reads them back from the same tags.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public final class FilePingResponse extends RequestResponse {
	private String hashName;
	private boolean exist;
	private long size;	
		
	public FilePingResponse(FilePingData original, String hashName, boolean exist, long size) {
		this.hashName = hashName;
		this.exist = exist;
		this.size = size;
	}
	
	/**
	 * Empty instance for load to fill from a received element.
	 */
	public FilePingResponse() {
	}
	
	@Override
	protected void compute(Element upr) {
		FcsXMLUtils.setElementValue(upr, "hashName", hashName);
		FcsXMLUtils.setElementValue(upr, "filePingValue", exist);
		FcsXMLUtils.setElementValue(upr, "size", size);
	}
	
	@Override
	public void load(Element e) {
		hashName = FcsXMLUtils.getElementValue(e, "hashName");
		exist = FcsXMLUtils.getElementValueBoolean(e, "filePingValue");
		size = FcsXMLUtils.getElementValueLong(e, "size");
	}
	
	public String getHashName() {
		return hashName;
	}
	
	/**
	 * Returns the "filePingValue" flag that tells whether the pinged file exists.
	 */
	public boolean getExisten() {
		return exist;
	}
	
	public long getSize() {
		return size;
	}
}
