/*
 * Reply that carries a path and its prefix. compute writes both as children of the response
 * element, and load, used after the no-argument constructor, reads them back.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public class PrefixResponse extends RequestResponse{
    
    private String prefix;
    
    private String path;
     
    public PrefixResponse(String path, String prefix){
        this.path = path;
        this.prefix = prefix; 
    }

    /**
     * Leaves both fields null until load fills them.
     */
    public PrefixResponse(){
    }   
    
    protected void compute(Element root) {
        FcsXMLUtils.setElementValue(root, "path", path);
        FcsXMLUtils.setElementValue(root, "prefix", prefix);
    }
    
    public void load(Element response) {
        path = FcsXMLUtils.getElementValue(response, "path");
        prefix = FcsXMLUtils.getElementValue(response, "prefix");
    }
    
    public String getPrefix(){
        return prefix;
    }
    
    public String getPath(){
        return path;
    }

}
