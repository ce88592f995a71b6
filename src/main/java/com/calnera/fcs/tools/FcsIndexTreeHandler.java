/*
 * SAX handler that stores the creation time, in ms, of a subindex element and marks the index too
 * old when it is older than fifteen times the configured indexGenAge.
 */
package com.calnera.fcs.tools;

import com.calnera.fcs.common.FcsResources;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FcsIndexTreeHandler extends DefaultHandler {
	private long age;
	private boolean tooOld;
	
	public void isUpToDateIndex(long age) {
	}
	
	@Override
	public void startElement(String s, String localName, String qName, Attributes attrs) throws SAXException {
		if ("subindex".equals(qName)) {
			long delay = FcsResources.get("ematrix.fcs.indexGenAge", 86400000L);
			this.age = Long.parseLong(attrs.getValue("creation"));
			// With the default of 86400000 ms the limit is 1296000000 ms. tooOld is never set back
			// to false.
			if (System.currentTimeMillis() - age > 15L*delay) {
				this.tooOld = true;
			}
		}
	}

	public long getAge() {
		return this.age;
	}
	
	public boolean getTooOld() {
		return this.tooOld;
	}
}
