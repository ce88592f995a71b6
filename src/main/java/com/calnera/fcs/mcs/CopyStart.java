/*
 * Asks the server to start a copy of the given business objects. It builds a processCopyStart XML
 * element from the caller's ticket parameters, the object list, the store, the location override,
 * the destination name and the store flag. It then invokes that function on the checkout handler
 * and returns the ticket it answers with.
 */
package com.calnera.fcs.mcs;

import com.calnera.fcs.copy.MxXMLUtils;
import org.jdom.Element;

import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketParam;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public class CopyStart extends McsBase {
	
	
	/**
	 * Sends the same request with no destination name, no location override and the store flag set
	 * to false.
	 */
	@Deprecated
	public static TicketWrapper doIt(
		Context context, 
		String callerContext,
        String store,
        ArrayList <BusinessObjectProxy> bops
	) throws MatrixException{
		return doIt(context, callerContext,store,null,false,null,bops);
	}

	public static TicketWrapper doIt(
		Context context, 
		String callerContext,
        String store,
        String copyString,
        boolean thinClient,
        String project,
        ArrayList <BusinessObjectProxy> bops
	) throws MatrixException{
		try {
			return process (context,new TicketParam(callerContext),store,copyString,thinClient,project,bops);
		} catch (Exception e) {
			throw new MatrixException(e.getMessage());
		}
	}
	
	protected static TicketWrapper process(
		Context context, 
		TicketParam tp,
		String store,
		String copyString,
        boolean thinClient,
        String project,
		ArrayList <BusinessObjectProxy> bops
	) throws Exception{

        Element root = new Element("processCopyStart");

        // The caller context goes in under the params element and the objects under list.
        root.addContent(tp.getRoot(PARAM));
        root.addContent(BusinessObjectProxy.getBopElement(LIST, bops));
        MxXMLUtils.setElementValue(root,STORE,store);
        MxXMLUtils.setElementValue(root,LOCATION_OVERRIDE,project);
        MxXMLUtils.setElementValue(root,DEST_NAME,copyString);
        // thinClient is sent under the isStore element name.
        MxXMLUtils.setElementValue(root,DEST_IS_STORE,thinClient);

		TicketWrapper tkt=serverInvoke(context,"processCopyStart",root, TicketWrapper.class, CHECKOUT_HANDLER);
		
		return tkt;
	}
	

}
