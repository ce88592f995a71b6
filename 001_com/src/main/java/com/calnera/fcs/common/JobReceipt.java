package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import com.calnera.jdom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A JobReceipt is the CIM command to answer the JobTicket<br>
 * This is the superClass of JobRangeReceipt, which return a JobRangeTicket to keep
 * the grouping for the place it has been send
 * @see JobTicket
 */

public class JobReceipt extends JobBase {
	public final static RequestResponse NULL_RESPONSE = new RequestResponse() {
	};

	private static final long serialVersionUID = 1L;

	public JobReceipt(String export) throws FcsException {
		super(export, null, false);
		// Shift the timestamp by the difference between 7200 seconds and the maximum ticket age
		_timeStamp += (long) ((7200 - Resources.getMaxTicketAge()) * 1000);
		punchIt(null);
	}

	/**
	 * Constructor from a JobTicket
	 *
	 * @param request
	 *            JobTicket send to the fcs
	 */
	public JobReceipt(JobTicket request, FcsContext fcsContext) {
		super(request.getMCSInfo(), fcsContext);
		fcsContext.setReceipt(this);
	}

	public String getTargetPage() {
		return _root.getChildTextTrim("targetPage");
	}

	public String getErrorPage() {
		return _root.getChildTextTrim("errorPage");
	}

	public java.util.List<Element> getResponses() {
		return (_root.getChildren("response-data"));
	}

	/**
	 * Returns the extra parameter list from the original xml request
	 * @return List containing those extra parameters
	 */
	public ArrayList<FcsContext.UserParam> getExtraRequestParams() {
		return _fcsContext.getExtraUserParams();
	}


	/**
	 * Add a RequestResponse to the list
	 *
	 * @param r
	 *            RequestResponse to add to the list of responses
	 */
	public void addResponse(RequestResponse r) {
		_root.addContent(r.getRoot());
	}

	protected String getRootName() {
		return ("receipt");
	}

	protected int getItemsCount() {
		return (getResponses().size());
	}
}
