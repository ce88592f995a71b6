/*
 * Checked exception whose generateResponse logs it through the shared FCSRestUtil logger and
 * returns its message as a plain-text 400 response.
 */
package com.calnera.fcs.rest.util;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class FCSRestException extends Exception {
	public FCSRestException(String msg) {
		super(msg);
	}
	
	public Response generateResponse(){
		FCSRestUtil.logger.error(toString(), this);
		return Response.status(Response.Status.BAD_REQUEST).entity(getMessage())
				.type(MediaType.TEXT_PLAIN)
				.build();
	}
}
