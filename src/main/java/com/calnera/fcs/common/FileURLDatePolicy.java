/*
 * Policy with a fixed absolute expiry, stored as "expirationDate" in both the XML and map forms.
 * validate asks the MCS agent whether that instant has passed and fails with HTTP 410 Gone. For
 * legacy lists it writes the remaining time and the current time, so a legacy reader that adds
 * them gets roughly the same expiry back.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.FcsContext;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class FileURLDatePolicy extends AbstractFileURLPolicy {
	private long expirationDate;
	
	public FileURLDatePolicy(long date) {
		expirationDate = date;
	}
	
	protected FileURLDatePolicy(Element e) {
		expirationDate = FcsXMLUtils.getElementValueLong(e, "expirationDate");
	}
	
	/**
	 * A map without "expirationDate" makes Long.parseLong throw NumberFormatException.
	 */
	protected FileURLDatePolicy(HashMap<String, String> info) {
		expirationDate = Long.parseLong(info.get("expirationDate"));
	}
	
	@Override
	protected void compactXML(Element add) {
		FcsXMLUtils.setElementValue(add, "expirationDate", expirationDate);
	}
	
	@Override
	protected HashMap<String, String> compact() {
		HashMap<String, String> info = new HashMap<String, String>(2);
		info.put("expirationDate", Long.toString(expirationDate));
		return info;
	}
	
	@Override
	public void validate(FcsContext ctx) throws Exception {
		if (Agent.getMcsAgent(ctx).isExpired(expirationDate)) {
			String errorMessage = "the url has expired";
			throw new FcsException(errorMessage, HttpURLConnection.HTTP_GONE);
		}
	}
	
	@Override
	public void addLegacyValue(List<Serializable> obj) throws Exception {
		obj.add(FcsResources.getOldCurrTime());
		obj.add(expirationDate - FcsResources.getCurrTime());
		obj.add(FcsResources.getCurrTime());
	}
	
	@Override
	public long getExpiration() {
		return expirationDate;
	}
}
