package com.calnera.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import matrix.db.Context;

/**
 * Stand-in for the web platform's REST resource base, which cannot be had here. The signed-in user
 * is the one that the servlet container's own login (BASIC) accepted.
 */
public class RestService {
	private String serviceName;

	protected void declareServiceName(String name) {
		serviceName = name;
	}

	/**
	 * A connected kernel context for the signed-in user; 401 when nobody is signed in.
	 */
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean readOnly) throws Exception {
		String user = request.getRemoteUser();
		if (user == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}
		Context context = new Context("");
		context.setUser(user);
		context.connect();
		return context;
	}
}
