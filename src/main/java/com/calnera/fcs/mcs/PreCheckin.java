package com.calnera.fcs.mcs;

import com.calnera.fcs.copy.MxXMLUtils;
import org.jdom.Element;

import matrix.db.Context;
import matrix.db.TicketParam;
import matrix.db.TicketWrapper;

/**
 * Builds a processPreCheckin XML request and runs it in the checkin handler program on the server.
 */
public class PreCheckin extends McsBase {

	/**
	 * A checkin ticket for count files of any name, aimed at the store's location that the
	 * override names, else at its preferred one.
	 */
	public static TicketWrapper doIt(Context context, String store, String locationOverride, String callerContext, int count) throws Exception {
		Element root = new Element("processPreCheckin");
		root.addContent(new TicketParam(callerContext).getRoot(PARAM));
		MxXMLUtils.setElementValue(root, STORE, store);
		MxXMLUtils.setElementValue(root, LOCATION_OVERRIDE, locationOverride);
		MxXMLUtils.setElementValue(root, COUNT, count);
		return serverInvoke(context, "processPreCheckin", root, TicketWrapper.class, CHECKIN_HANDLER);
	}
}
