/*
 * Carries a time limit and a list of hash names for an atimeCheck request. The object is built
 * either from these values or from an XML element, and compute writes the same values back under
 * the element names the XML constructor reads.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class AtimeCheckData extends RequestData { 
	private List<String> hashNames;
	/**
	 * Written and read as the timeStamp element.
	 */
	private long timeTimit;
		
	@Override
	public String getRootTag() {
		return "atimeCheck";
	}

	public AtimeCheckData(String location, String store, List<String> hashNames, long timeLimit) {
		super(location, store);
		// The list is stored as given, not copied.
		this.hashNames = hashNames;
		this.timeTimit = timeLimit;
	}

	public AtimeCheckData(Element fromElement) {
		super(fromElement);
		timeTimit= FcsXMLUtils.getElementValueLong(fromElement, "timeStamp");
		// Each hashName child becomes one list entry, in document order.
		List<Element> children = FcsXMLUtils.getChildren(fromElement, "hashName");
		hashNames = new ArrayList<String>(children.size());
		for (Element child : children) {
			hashNames.add(child.getTextContent());
		}
	}

	public List<String> getHashNamesList() throws FcsException {
		// Returns the internal list, so callers' changes show up in compute.
		return hashNames;
	}

	public long getTimeLimit() {
		return timeTimit;
	}

	// Load and compute methods should be symmetric
	@Override
	public void compute(Element atimeTag) {
		FcsXMLUtils.setElementValue(atimeTag, "timeStamp", timeTimit);
		for (String name : hashNames) {
			FcsXMLUtils.setElementValue(atimeTag, "hashName", name);
		}		
	}

}
