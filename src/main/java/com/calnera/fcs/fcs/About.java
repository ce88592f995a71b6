/*
 * Answers an about request by printing two lines, the version string and the server's current
 * time, straight to the response writer.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.RequestResponse;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the server's version and time.
 */
public class About {

	public JobReceipt<RequestResponse> doIt(FcsContext context) throws FcsException {
		try {
			PrintWriter w = context.getResponseObject().getWriter();
			w.println("FCS Version: " + FcsVersion.getCurrentVersionString());
			w.println("System Current Time: " + FcsResources.getCurrTime());
			// Returns null because the output has already been written to the response, so there
			// is no receipt to give.
			return null;
		} catch (IOException e) {
			throw new FcsException(e);
		}
	}
}
