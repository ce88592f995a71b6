/*
 * Response with no payload: compute writes nothing, and load reads nothing.
 */
package com.calnera.fcs.common;

import org.w3c.dom.Element;

public class EmptyResponse extends RequestResponse {

	
	public EmptyResponse() {	}

	@Override
	protected void compute(Element e) {
	}

	@Override
	protected void load(Element e) throws FcsException {

	}
}
