/*
 * Answers the servlet's "fileping" action: doIt stores the request's failure page in the context,
 * then filePingInternal parses the job ticket and adds one response per requested file (hash name,
 * file name, existence check, size) to the context's receipt, which is returned for the servlet to
 * send.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FilePingData;
import com.calnera.fcs.common.FilePingResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilePing implements Dispatche {

	public FilePing() {
	}

	/**
	 * Checks the existence of the files requested by the job ticket.
	 * 
	 * @param ctx
	 * @param jt
	 * @return the receipt holding one response per requested file
	 * @throws FcsException
	 */

	public static JobReceipt filePingInternal(FcsContext ctx, String jt) throws FcsException {

		try {

			String jobTicket = jt;
			
			JobTicket ticket = new JobTicket(jobTicket, ctx);
			
			// The reference is dropped; the loop and return read the receipt through
			// ctx.getReceipt() instead.
			new JobReceipt(ticket, ctx);			
			
			for (FilePingData ping : ticket.getRequests(FilePingData.class)) {

				Item item = Item.getItem(ping, ping.getPath(), ping.getHashName(), ctx, -1L, false);
								
				ctx.getReceipt().addResponse(new FilePingResponse(ping, item.getHashName(), item.getFileName(), item.verifyFile(), item.getSize()));
				// verifyFile runs again here, so the logged flag comes from a second check.
				Logger.log(ctx, "FilePing: " + ping.getFileName() + ", " + ping.getHashName() + " exist=" + item.verifyFile());				
			}
			
			return ctx.getReceipt();
			
		} catch (Exception e) {
			throw new FcsException(e);
		}
	}

	@Override
	public JobReceipt doIt(FcsServlet servlet, String methodName, FcsContext ctx, HttpServletRequest request, HttpServletResponse response) throws FcsException {
		// Set before the ping so a failure can use this page.
		ctx.setErrorPage(FcsServlet.getParam(request, "failurePage", ""));
		return filePingInternal(ctx, FcsServlet.getParam(request, "jobTicket", null));
	}
}
