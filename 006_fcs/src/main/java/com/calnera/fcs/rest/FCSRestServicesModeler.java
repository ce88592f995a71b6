/*
 * Registers four REST service classes, FCSRestServices among them, under the
 * /resources/fcsservices application path.
 */
package com.calnera.fcs.rest;

import com.dassault_systemes.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/resources/fcsservices")
public class FCSRestServicesModeler extends ModelerBase{

	@Override
	public Class<?>[] getServices(){
		return new Class<?>[]{FCSRestStoresServices.class, FCSRestSitesServices.class, FCSRestLocationsServices.class, FCSRestServices.class};
	}

	
}
