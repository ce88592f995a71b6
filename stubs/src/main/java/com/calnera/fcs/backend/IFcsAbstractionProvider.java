package com.calnera.fcs.backend;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Stand-in for the web platform's interface of the providers that hand out the file server's view
 * of the database, which cannot be had here: a declaration only.
 */
public interface IFcsAbstractionProvider {
	FcsAbstraction getAbstraction(HttpServletRequest request, String serviceName) throws Exception;

	FcsAbstraction getAdminAbstraction(String userName, String tenant, String password, String server, String role) throws Exception;
}
