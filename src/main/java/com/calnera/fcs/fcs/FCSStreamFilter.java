/*
 * Pluggable wrapper around checkout input streams and checkin output streams for a location; init
 * gets the location and its XML configuration element and does nothing by default.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

public interface FCSStreamFilter {
	
	default void init(Location loc, Element locConf) {
	}
	
	public InputStream getCheckoutStream(FcsContext ctx, Location loc, InputStream in) throws Exception;
	
	public OutputStream getCheckinStream(FcsContext ctx, Location loc, OutputStream out) throws FcsException;
}
