/*
 * Base for replies. addResponse wraps the subclass output from compute in a response-data element
 * appended to root; load reads the reverse way and may throw FcsException.
 */
package com.calnera.fcs.common;

import org.w3c.dom.Element;

public abstract class RequestResponse implements XMLTags  {
    
    public void addResponse(Element root) {
        Element request = root.getOwnerDocument().createElement("response-data");
        compute(request);
        root.appendChild(request);
    }
    
    protected abstract void compute(Element root);
    
    protected abstract void load(Element response) throws FcsException;
    
    public String getImmutable(){
        return "";
    }
}
