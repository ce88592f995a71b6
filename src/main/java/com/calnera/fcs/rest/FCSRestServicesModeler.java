/*
 * Registers the four FCS REST service classes with the JAX-RS application mounted at
 * /resources/fcsservices.
 */
package com.calnera.fcs.rest;

import com.calnera.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/fcsservices")

public class FCSRestServicesModeler extends ModelerBase {
	
	public Class<?>[] getServices() {		
		Class<?> classes[] = { 
				FCSRestStoresServices.class,
				FCSRestSitesServices.class,
				FCSRestLocationsServices.class,
				FCSRestServices.class
			};
		
		return classes;
	}
}
