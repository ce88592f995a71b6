/*
 * Holds the attachment and CAS flags shared by file URL policies and converts a policy to and from
 * an XML element or a string map. Subclasses supply their own values through compact and
 * compactXML, and the base adds the simple class name plus both flags. parseXML and parseLegacy
 * read that name back to choose a concrete policy, build it from the same element or map, and then
 * set the two flags on it.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractFileURLPolicy implements FileURLPolicy {
	/**
	 * Removed from legacy names, so a fully qualified name such as
	 * com.calnera.fcs.mcs.FileURLDatePolicy becomes FileURLDatePolicy and matches the simple class
	 * names compared below.
	 */
	private static final String _packagePrefix = "com.calnera.fcs.mcs.";
	
	protected boolean attachment = false;
	protected boolean casEnabled = false;

	/**
	 * Must return a mutable map, because export adds three entries to it.
	 */
	protected abstract HashMap<String,String> compact();
	protected abstract void compactXML(Element element);
	 	
 	public Element exportXML(Document doc) {
 		Element element = doc.createElement("fileURLPolicy");
 		// Subclass values are written before the name and both flags.
 		compactXML(element);
		FcsXMLUtils.setElementValue(element, "name", this.getClass().getSimpleName());
		FcsXMLUtils.setElementValue(element, "attachment", attachment);
		FcsXMLUtils.setElementValue(element, "cas", casEnabled);
		return element;
	}
 	
 	public HashMap<String, String> export() {
 		HashMap<String, String> map = compact();
		map.put("name", this.getClass().getSimpleName());
		map.put("attachment", Boolean.toString(attachment));
		map.put("cas", Boolean.toString(casEnabled));
		return map;
	}
 	
 	public static FileURLPolicy parseXML(Element element) throws Exception {
		FileURLPolicy result;
		// Reads the nested fileURLPolicy child, the element exportXML creates, so callers pass its
		// parent rather than the policy element itself.
		Element child = FcsXMLUtils.getChild(element, "fileURLPolicy");
		String name = FcsXMLUtils.getElementValue(child, "name");
		if (name.equals(FileURLDurationPolicy.class.getSimpleName())) {
			result = new FileURLDurationPolicy(child);
		} else if (name.equals(FileURLDefaultPolicy.class.getSimpleName())) {
			result = new FileURLDatePolicy(child);
		} else if (name.equals(FileURLDatePolicy.class.getSimpleName())) {
			result = new FileURLDatePolicy(child);
		} else {
			// Any name not listed above is rejected with an FcsException instead of falling back
			// to a default policy.
			throw new FcsException("Unknow " + FileURLPolicy.class.getSimpleName() + " " + name);
		}
		((AbstractFileURLPolicy)result).attachment = FcsXMLUtils.getElementValueBoolean(child, "attachment");
		((AbstractFileURLPolicy)result).casEnabled = FcsXMLUtils.getElementValueBoolean(child, "cas");
		return result;
	}
 	
	protected static FileURLPolicy parseLegacy(HashMap<String,String> map) throws Exception {
		FileURLPolicy result;
		String name = map.get("name");
		// A map with no name entry fails here with a NullPointerException.
		if (name.startsWith(_packagePrefix))
			name = name.substring(_packagePrefix.length());
		if (name.equals(FileURLDurationPolicy.class.getSimpleName())) {
			result = new FileURLDurationPolicy(map);
		} else if (name.equals(FileURLDefaultPolicy.class.getSimpleName())) {
			result = new FileURLDatePolicy(map);
		} else if (name.equals(FileURLDatePolicy.class.getSimpleName())) {
			result = new FileURLDatePolicy(map);
		} else {
			throw new FcsException("Unknow " + FileURLPolicy.class.getSimpleName() + " " + name);
		}
		((AbstractFileURLPolicy)result).attachment = Boolean.parseBoolean(map.get("attachment"));
		((AbstractFileURLPolicy)result).casEnabled = Boolean.parseBoolean(map.get("cas"));
		// A missing attachment or cas entry leaves that flag false, because Boolean.parseBoolean
		// returns false for null.
		return result;
	}

	/**
	 * Attachment and inline are the two states of the single attachment flag.
	 */
	public void setAttachmentMode() {
		this.attachment = true;
	}
	
	public void setInlineMode() {
		this.attachment = false;
	}
	
	public boolean isAttachmentMode() {
		return attachment;
	}

	public void setCASMode(boolean enabled) {
		this.casEnabled = enabled;
	}

	public boolean isCasEnabled() {
		return casEnabled;
	}
}
