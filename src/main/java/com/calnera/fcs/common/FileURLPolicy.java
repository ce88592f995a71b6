/*
 * Contract for the security policy embedded in a media URL: expiry check, legacy-list, XML and map
 * export forms, attachment or inline mode, and the CAS flag. FileURLData calls addLegacyValue
 * before R418, export from R418 and exportXML for the XML format.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface FileURLPolicy {
	// fails if the url has expired
	public abstract void validate(FcsContext ctx) throws Exception;
	
	/**
	 * Appends the policy's entries at indexes 6 to 8 of the legacy list that FileURLData
	 * serialises.
	 */
	public abstract void addLegacyValue(List<Serializable> obj) throws Exception;
	
	public abstract long getExpiration();
	
	public abstract Element exportXML(Document document);
	
	public abstract HashMap<String, String> export();
	
	public abstract void setAttachmentMode();
	
	public abstract void setInlineMode();
	
	public abstract boolean isAttachmentMode();
	
	public abstract void setCASMode(boolean value);
	
	public abstract boolean isCasEnabled();
}
