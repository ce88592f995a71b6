package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Holds process-wide health and shutdown flags. Parameters from requests sent from the loopback
 * address can change them. While either flag signals trouble, status requests are answered with
 * HTTP 500.
 */
public class Status {
	public static volatile boolean isStatusOK = true;
	public static volatile boolean shutdown = false; 
	public static void setStatus(FcsContext ctx) {
		HttpServletRequest req = ctx.getRequestObject();
		if (req == null)
			return;
		// only local requests may change the status
		String addr = req.getRemoteAddr();
		if (!addr.equals("127.0.0.1"))
			return;
		for (FcsContext.UserParam up : ctx.getExtraUserParams()) {
			String name = up.getName();
			String value = up.getValue();
			if(FcsResources.isNull(name))
			continue;
			switch (name) {
			case "status":
				// Boolean.parseBoolean yields false for anything other than "true" in any letter
				// case, null included; a later parameter with the same name overrides an earlier
				// one.
				isStatusOK = Boolean.parseBoolean(value);
				break;
				
			case "shutdown":
				Status.shutdown = Boolean.parseBoolean(value);
				break;	
			}
		}

	}

	public static void getStatus(FcsContext ctx) throws FcsException {
		if (!isStatusOK || shutdown==true) {
			HttpServletResponse response = ctx.getResponseObject();
			if (response == null)
				return;
			response.setStatus(500); // 500 Internal Server Error
		}
	}

}
