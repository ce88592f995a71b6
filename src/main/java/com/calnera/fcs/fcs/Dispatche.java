/*
 * Handler contract, implemented here by the tenant copy and delete classes: doIt receives servlet,
 * referer, context and HTTP pair, returning a JobReceipt.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.RequestResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * FCS Server side interface
 *
 */
public interface Dispatche {
	public JobReceipt<? extends RequestResponse> doIt(FcsServlet servlet, String referer, FcsContext context, HttpServletRequest request, HttpServletResponse res) throws FcsException;
}
