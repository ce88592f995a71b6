/*
 * Pluggable stream source bound to a Location by init, supplying checkin output and checkout input
 * streams plus checkin-end, transport-done and content-size hooks.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * FCS Server side interface
 *
 */
public interface ExternalFileSource {

	void init(Location loc);

	OutputStream getCheckinStream(FcsContext ctx, Location location, String format) throws FcsException;

	InputStream getCheckoutStream(FcsContext ctx, Location l) throws FcsException;

	String checkinEnd() throws FcsException;

	void transportDone() throws FcsException;

	long getContentSize();
}
