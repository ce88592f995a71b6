/*
 * Transfer-validation request that carries a string map under the embededTicketMap tag in addition
 * to location and store.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.util.HashMap;

import org.w3c.dom.Element;

public class ValidateTransferData extends RequestData {

    private HashMap<String, String> embededMap;    
    
    public ValidateTransferData(String name, String store, HashMap<String, String>  embededMap){
        super(name, store);
        this.embededMap = embededMap;
    }
    
    @Override
    public void compute(Element moveTenantRequest) {
        try {
            FcsXMLUtils.setElementValueMap(moveTenantRequest, "embededTicketMap", embededMap);
        } catch (Exception e) {
            // Any failure while writing the map is rethrown unchecked, since compute declares no
            // checked exceptions; addRequest then stops before appending the element.
            throw new RuntimeException(e);
        } 
    }

    public ValidateTransferData(Element request) {
        super(request);
        embededMap = FcsXMLUtils.getElementValueMap(request, "embededTicketMap");
    }

    @Override
    public String getRootTag() {
        return "valdateFsTransfer";
    }

    /**
     * @return the embededMap
     */
    public HashMap<String, String> getEmbededTicketMap() {
        // Returns the held map itself, so changes a caller makes show up in later compute calls.
        return embededMap;
    }
    
}
