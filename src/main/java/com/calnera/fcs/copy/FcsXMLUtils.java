/*
 * Re-exposes the inherited client FcsXMLUtils under this package, adding no members.
 */
package com.calnera.fcs.copy;

public class FcsXMLUtils extends com.calnera.client.fcs.FcsXMLUtils {
	

}
