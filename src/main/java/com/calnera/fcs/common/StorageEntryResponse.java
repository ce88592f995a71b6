/*
 * One listed storage entry identified by a hash name. compute appends a storageEntry element
 * holding hashName to the given response, and the Element constructor reads hashName from such an
 * element.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public class StorageEntryResponse implements XMLTags {
    
    private String hashName;

    public void compute(Element response) {
        Element entry = response.getOwnerDocument().createElement("storageEntry");
        FcsXMLUtils.setElementValue(entry, "hashName", hashName);
        response.appendChild(entry);
    }
    
    public StorageEntryResponse(String hashName) {
        this.hashName = hashName;
    }
    
    public StorageEntryResponse(Element element) {
        this.hashName = FcsXMLUtils.getElementValue(element, "hashName");
    }
    
    public String getEntry() {
        return hashName;
    }

}
