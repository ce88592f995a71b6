/*
 * Builds and reads the reply to a storage listing. compute writes a nextEntry value and then one
 * storageEntry child for each entry collected through addEntry, and load reads the same tags back.
 * getEntries returns the live list, not a copy.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class LsStorageResponse extends RequestResponse {
  
    private List<StorageEntryResponse> entries = new ArrayList<StorageEntryResponse>();
    private String nextEntry ;
    
    public void addEntry(StorageEntryResponse resp) {
        entries.add(resp);
    }
    
    public void setNextEntry(String nextEntry) {
        this.nextEntry = nextEntry;
    }

    protected void compute(Element response) {
        FcsXMLUtils.setElementValue(response, "nextEntry", nextEntry);
        for(StorageEntryResponse entry : entries)
            entry.compute(response);
    }

    public void load(Element response) {
        nextEntry = FcsXMLUtils.getElementValue(response, "nextEntry");
        List<Element> entryElements = (List<Element>) (List) FcsXMLUtils.getChildren(response, "storageEntry");
        // load appends to the current list rather than replacing it, so loading into an object
        // that already holds entries keeps the old ones.
        for(Element entry : entryElements)
            entries.add(new StorageEntryResponse(entry));
    }

    /**
     * @return the nextEntry
     */
    public String getNextEntry() {
        return nextEntry;
    }

    /**
     * @return the entries
     */
    public List<StorageEntryResponse> getEntries() {
        return entries;
    }

}
