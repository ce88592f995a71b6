/*
 * Request data for a filePing, carrying one hash name alongside the user and tenant held by
 * RequestData; compute writes it into the request element and the element constructor reads it
 * back from the same "hashName" tag.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * capture the request data for a filePing request
 */
public final class FilePingData extends RequestData {

	private String hashName;
	
	public FilePingData(String user,String tenant, String hashName) {
		super(user,tenant);
		this.hashName = hashName;
	}
	
	@Override
	public void compute(Element request) {
		FcsXMLUtils.setElementValue(request,"hashName", hashName);
	}
	
	public FilePingData(Element request) {
		super(request);
		hashName = FcsXMLUtils.getElementValue(request,"hashName");
	}
	
	public String getHashName () {
		return hashName;
	}
	
	@Override
	public String getRootTag () {
		return "filePing";
	}
}
