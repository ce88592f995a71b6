package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import com.calnera.jdom.Element;

/**
 * A JobRangeReceipt is the CIM receipt of FileCheckinRange<br>
 * It make it's own JobRangeTicket to send to the fcs<br>
 *
 * @see JobReceipt
 */

public class JobRangeReceipt extends JobReceipt {
	private JobRangeTicket sendTicket;

	public JobRangeReceipt(JobRangeTicket ticket, FcsContext fcsContext) throws FcsException {
		super(ticket, fcsContext);
		MCSInfo mcsInfo = null;
		if (fcsContext != null && fcsContext.getTicket() != null) {
			mcsInfo = fcsContext.getTicket().getMCSInfo();
		}
		String contextConnect = mcsInfo.getContextConnect();
		if (Resources.isNull(contextConnect)) {
			contextConnect = ticket.getContextConnect();
		}
		mcsInfo.setContextConnect(""); // Clear the context connection forwarded by the FCS
		sendTicket = new JobRangeTicket(ticket, fcsContext);
		if (fcsContext.isDebug())
			sendTicket.setDebug(true);
		sendTicket.setContextConnect(contextConnect);
	}

	public void addResponse(RequestResponse r) {
		CheckinResponse csRes = (CheckinResponse) r;
		sendTicket.addResponse(csRes);
	}

	protected String getRootName() {
		return "receiptRange";
	}

	public Element getRootToExport() {
		return sendTicket.getRootToExport();
	}

	public String toString() {
		return sendTicket.toString();
	}
}
