/*
 * Validation reply holding one string, written and read under the valdateResponse tag inside the
 * response-data element that addResponse builds.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public class ValidateResponse extends RequestResponse{

    private String response;
    
    public ValidateResponse(String response) {
        this.response = response;
    }
    
    /**
     * Used before load; response stays null until load runs.
     */
    public ValidateResponse(){
        
    }
    
    @Override
    protected void compute(Element root) {
        FcsXMLUtils.setElementValue(root, "valdateResponse", response);
    }

    @Override
    public void load(Element response) {
        this.response = FcsXMLUtils.getElementValue(response, "valdateResponse");
    }
    
    public String getResponse(){
        return response;
    }
}
