/*
 * Rechecksum request that adds a hashName to the location and store written by RequestData. The
 * Element constructor reads hashName back from the same request element that addRequest builds.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public class RechecksumData extends RequestData{

    private String hashName; 

    @Override
    public void compute(Element checkin) {
        FcsXMLUtils.setElementValue(checkin, "hashName", hashName);
    }
    
    public RechecksumData(String name, String store, String hashName){
        super(name, store);
        this.hashName = hashName;
    }
    
    public RechecksumData(Element request){
        super(request);
        hashName = FcsXMLUtils.getElementValue(request, "hashName");
    }
    
    public String getHashName() {
        return hashName;
    }

    @Override
    public  String getRootTag() {
        return "rechecksum";
    }
}
