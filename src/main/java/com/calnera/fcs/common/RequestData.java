/*
 * Base for requests serialized as XML. addRequest creates an element named by getRootTag, writes
 * location and store, lets the subclass add its own children through compute, and then appends the
 * element to root. The Element constructor reads location and store back, so subclass constructors
 * call super(request) before reading their own tags.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public abstract class RequestData implements XMLTags{
  
    private String location;
    private String store; 
    
    public RequestData(String locName, String store){
        location = locName;
        this.store = store;
    }
    
    public RequestData(Element request){
        location = FcsXMLUtils.getElementValue(request, "location");
        store = FcsXMLUtils.getElementValue(request, "store");
    }
    
    public String getLocationName(){
        return location;
    }
       
    public void setLocationName(String location){
        this.location = location;
    }
    
    public String getStoreName(){
        return store;
    }
    
    public abstract String getRootTag();
    
    public abstract void compute(Element root);
    
    public void addRequest(Element root) {
        Element request = root.getOwnerDocument().createElement(getRootTag());
        FcsXMLUtils.setElementValue(request, "location", location);
        FcsXMLUtils.setElementValue(request, "store", store);
        compute(request);
        root.appendChild(request);
    }
    
    public String getImmutable(){
        return "";
    }
}
