/*
 * Validation request with no fields of its own: compute adds nothing, so only location and store
 * are written inside a valdateFsData element.
 */
package com.calnera.fcs.common;

import org.w3c.dom.Element;

public class ValidateFsData extends RequestData {


    public ValidateFsData(String name, String store){
        super(name, store);
    }
    
    public ValidateFsData(Element request)
    {
        super(request);
    }
    
    @Override
    public String getRootTag() {
        return "valdateFsData";
    }

    @Override
    public void compute(Element root) {
    }
}
