/*
 * Forwards a generic request as a job ticket. Every request parameter whose name does not start
 * with "__fcs__" is copied into the context's user parameters, then the ticket from the
 * "jobTicket" parameter is sent for the given type.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.RequestResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Enumeration;

public class Generic implements Dispatche{

	@Override
	public JobReceipt<? extends RequestResponse> doIt(FcsServlet fcsServlet, String type, FcsContext ctx,
			HttpServletRequest req, HttpServletResponse resp) throws FcsException {
		Enumeration<String> en = req.getParameterNames();
		while(en.hasMoreElements()){
			String name = en.nextElement();
			if(name.startsWith("__fcs__")){
				continue;
			}
			// A parameter with several values is added once per value, so repeated names keep all
			// their values.
			for(String b :req.getParameterValues(name)){
				ctx.addUserParam(name, b);
			}
		}
    	return FcsService.sendTicketInternal(type,ctx,FcsServlet.getParam(req, "jobTicket", null));
	}
}
