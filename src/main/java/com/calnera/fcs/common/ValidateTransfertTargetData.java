/*
 * Transfer-target validation request with no fields of its own: compute adds nothing, so
 * addRequest writes only location and store inside a valdateFsTransferTarget element.
 */
package com.calnera.fcs.common;

import org.w3c.dom.Element;

public class ValidateTransfertTargetData extends RequestData {


    public ValidateTransfertTargetData(String name, String store){
        super(name, store);
    }
    
    public ValidateTransfertTargetData(Element request)
    {
        super(request);
    }
    
    @Override
    public String getRootTag() {
        return "valdateFsTransferTarget";
    }

    @Override
    public void compute(Element root) {
    }
}
