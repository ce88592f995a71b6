package com.calnera.fcs.rest;

import com.calnera.fcs.backend.FcsAbstraction;
import com.calnera.fcs.backend.IFcsAbstractionProvider;
import com.calnera.platform.restServices.RestService;
import com.calnera.fcs.backend.FcsAbstractionM1Impl;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

/**
 * Implementation for FCS M1 RestService provider
 */
public class FcsAbstractionM1Provider extends RestService 
		implements IFcsAbstractionProvider
{

	/**
	 * Get the FCS abstraction providing all access to FcsAbTool services.
	 * @param request the HTTP request for authentication
	 * @param serviceName the name of the service
	 * @return abstraction for effective implemented operations
	 * @throws Exception
	 */
	public FcsAbstraction getAbstraction(HttpServletRequest request, String serviceName)
			throws Exception 
	{
		declareServiceName(serviceName);
		return new FcsAbstractionM1Impl(getAuthenticatedContext(request, false));
	}

	/**
	 * Get the FCS abstraction providing all access to FcsAbTool services.<br/>
	 * <b>Warning no security applies, authentication information used as is.<b/>
	 * @param userName the user login name
	 * @param tenant the user tenant (can be null)
	 * @param password user password (can be null)
	 * @param server the server address (can be null) 
	 * @param role user role (can be null)
	 * @return abstraction for effective implemented operations
	 * @throws Exception
	 */
	public FcsAbstraction getAdminAbstraction(String userName, String tenant, String password, String server, String role) throws Exception {
		// Builds a new context from the given credentials; a null password or role is simply not
		// set.
		Context ctx = new Context("");
		// A tenant is joined to the login with "@@", so user "u1" with tenant "t1" gives "u1@@t1".
		if(tenant!=null) ctx.setUser(userName+"@@"+tenant);
		else ctx.setUser(userName);
		if(password!=null) ctx.setPassword(password);
		if(role!=null) ctx.setRole(role);
		// An empty server string counts as null, and connect() is called with no address.
		if(server!=null && server.length()>0) ctx.connect(server);
		else ctx.connect();
		return new FcsAbstractionM1Impl(ctx);
	}
}
